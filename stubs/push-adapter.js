// Stand-in for Parse Server's push adapter (FCM/APNs delivery): records each push it is asked to send in .run/pushes.jsonl.
const fs = require('fs');
const path = require('path');

const RUN_DIR = path.join(__dirname, '..', '.run');
const PUSHES_FILE = path.join(RUN_DIR, 'pushes.jsonl');

module.exports = {
  getValidPushTypes() {
    return ['android', 'ios'];
  },

  send(body, installations) {
    fs.mkdirSync(RUN_DIR, { recursive: true });
    const line = {
      time: new Date().toISOString(),
      body,
      installations: installations.map(i => ({
        objectId: i.objectId,
        installationId: i.installationId,
        userID: i.userID,
        deviceToken: i.deviceToken,
      })),
    };
    fs.appendFileSync(PUSHES_FILE, JSON.stringify(line) + '\n');
    return Promise.resolve(installations.map(i => ({
      transmitted: true,
      device: { deviceToken: i.deviceToken, deviceType: i.deviceType },
    })));
  },
};
