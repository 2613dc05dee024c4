// Stand-in for Parse Server's email adapter (password reset mails): records each mail in .run/mails.jsonl.
const fs = require('fs');
const path = require('path');

const RUN_DIR = path.join(__dirname, '..', '.run');
const MAILS_FILE = path.join(RUN_DIR, 'mails.jsonl');

module.exports = {
  sendMail({ to, subject, text }) {
    fs.mkdirSync(RUN_DIR, { recursive: true });
    const line = { time: new Date().toISOString(), subject, fromEmail: 'parse-server', toEmail: to, messageBody: text };
    fs.appendFileSync(MAILS_FILE, JSON.stringify(line) + '\n');
    return Promise.resolve();
  },
};
