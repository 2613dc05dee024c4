// Parse Server of the Welsario app: Express + ParseServer on PostgreSQL, cloud code in cloud/main.js.
const fs = require('fs');
const path = require('path');

const RUN_DIR = path.join(__dirname, '..', '.run');
const PORT = 1337;
const HOST = '127.0.0.1';

// parse-server's logs (./logs) and the files adapter's files (./files) go under the working folder: .run
fs.mkdirSync(path.join(RUN_DIR, 'files'), { recursive: true });
process.chdir(RUN_DIR);

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

async function main() {
  const server = new ParseServer({
    databaseURI: 'postgres://postgres@127.0.0.1:5433/welsario',
    appId: 'welsario',
    clientKey: 'welsario-client-key',
    masterKey: 'welsario-master-key',
    serverURL: 'http://127.0.0.1:1337/parse',
    publicServerURL: 'http://127.0.0.1:1337/parse',
    appName: 'Welsario',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    allowClientClassCreation: true,
    enableAnonymousUsers: true,
    // other users' _User rows are read by the app (profiles, searches, mentions)
    enforcePrivateUsers: false,
    fileUpload: {
      enableForAuthenticatedUser: true,
      enableForAnonymousUser: true,
    },
    filesAdapter: new FSFilesAdapter(),
    push: { adapter: require('../stubs/push-adapter') },
    emailAdapter: require('../stubs/email-adapter'),
  });
  await server.start();

  const app = express();
  app.use('/parse', server.app);
  app.listen(PORT, HOST, () => {
    console.log('Parse Server listening on http://' + HOST + ':' + PORT + '/parse');
  });
}

main().catch(err => {
  console.error(err);
  process.exit(1);
});
