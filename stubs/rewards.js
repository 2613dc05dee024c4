// Stand-in for the rewards web API (R.string.domain_name: players, settings, withdrawals, points, trivia) plus mail.php and the ayeT video-check API.
const http = require('http');
const fs = require('fs');
const path = require('path');

const HOST = '127.0.0.1';
const PORT = 8088;
const RUN_DIR = path.join(__dirname, '..', '.run');
const MAILS_FILE = path.join(RUN_DIR, 'mails.jsonl');
const DATA = JSON.parse(fs.readFileSync(path.join(__dirname, 'rewards-data.json'), 'utf8'));

// PLAYERS, IN MEMORY
const players = [];
let nextPlayerId = 1;

function playerByEmail(email) {
  return players.find(p => p.email === email);
}

function playerById(id) {
  return players.find(p => String(p.id) === String(id));
}

function publicPlayer(p) {
  return { name: p.name, email: p.email, id: p.id, image: p.image, score: p.score, referral_code: p.referral_code };
}

function pad(n) {
  return String(n).padStart(2, '0');
}

function dateString(d) {
  return d.getFullYear() + '-' + pad(d.getMonth() + 1) + '-' + pad(d.getDate()) + ' ' + pad(d.getHours()) + ':' + pad(d.getMinutes());
}

function send(res, status, body) {
  const text = typeof body === 'string' ? body : JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': typeof body === 'string' ? 'text/plain; charset=utf-8' : 'application/json; charset=utf-8' });
  res.end(text);
}

// ROUTES: [method, pattern, handler(params, form, res)]
const routes = [
  ['POST', /^\/api\/players\/login$/, (m, form, res) => {
    const email = form.get('email') || '';
    const password = form.get('password') || '';
    if (email === '') {
      return send(res, 200, { success: 'emailError', email_error: 'Email is required', password_error: '' });
    }
    let p = playerByEmail(email);
    if (!p) {
      const id = nextPlayerId++;
      p = { id, name: email.split('@')[0], email, password, image: '', score: 0, referral_code: 'WLS' + String(id).padStart(6, '0'), withdrawals: [] };
      players.push(p);
    } else if (p.password !== password) {
      return send(res, 200, { success: 'passwordError', email_error: '', password_error: 'Wrong password' });
    }
    send(res, 200, { success: 'loggedSuccess', email_error: '', password_error: '' });
  }],

  ['POST', /^\/api\/players\/situation$/, (m, form, res) => {
    send(res, 200, { success: playerByEmail(form.get('email')) ? 'loggedSuccess' : 'notFound' });
  }],

  ['POST', /^\/api\/players\/getplayerdata$/, (m, form, res) => {
    const p = playerByEmail(form.get('email'));
    send(res, 200, p ? [publicPlayer(p)] : []);
  }],

  ['GET', /^\/api\/settings\/all$/, (m, form, res) => {
    send(res, 200, { data: DATA.settings });
  }],

  ['GET', /^\/api\/players\/([^/]+)\/withdrawals$/, (m, form, res) => {
    const p = playerById(m[1]);
    if (!p) return send(res, 404, { success: 'notFound' });
    send(res, 200, { data: p.withdrawals });
  }],

  ['POST', /^\/api\/players\/([^/]+)\/withdrawals$/, (m, form, res) => {
    const p = playerById(m[1]);
    if (!p) return send(res, 404, { success: 'notFound' });
    const points = parseInt(form.get('points'), 10);
    if (!(p.score >= points)) {
      return send(res, 200, { success: 'pointsError', message: 'Not enough points' });
    }
    p.score -= points;
    p.withdrawals.push({
      amount: Number(form.get('amount')).toFixed(2),
      points,
      status: 'pending',
      method: form.get('method') || '',
      account: form.get('account') || '',
      date: dateString(new Date()),
    });
    send(res, 200, { success: 'withdrawalRequested' });
  }],

  ['GET', /^\/updatepoints\/([^/]+)\/(-?\d+)$/, (m, form, res) => {
    const p = playerById(m[1]);
    if (!p) return send(res, 404, { success: 'notFound' });
    p.score += parseInt(m[2], 10);
    send(res, 200, { success: 'updated', score: p.score });
  }],

  ['GET', /^\/api\/categories$/, (m, form, res) => {
    send(res, 200, { data: DATA.categories.map(c => ({ id: c.id, name: c.name, level: c.level })) });
  }],

  ['GET', /^\/api\/categories\/([^/]+)\/questions$/, (m, form, res) => {
    const c = DATA.categories.find(c => String(c.id) === m[1]);
    if (!c) return send(res, 404, { success: 'notFound' });
    send(res, 200, { data: c.questions });
  }],

  ['*', /^\/ayet\/Video\/videoCheck\/([^/]+)\/([^/]+)$/, (m, form, res) => {
    send(res, 200, { status: 'success', videoAvailable: false, message: 'no video available' });
  }],

  ['POST', /^\/mail\.php$/, (m, form, res) => {
    fs.mkdirSync(RUN_DIR, { recursive: true });
    const line = {
      time: new Date().toISOString(),
      subject: form.get('subject'),
      fromEmail: form.get('fromEmail'),
      toEmail: form.get('toEmail'),
      messageBody: form.get('messageBody'),
    };
    fs.appendFileSync(MAILS_FILE, JSON.stringify(line) + '\n');
    send(res, 200, 'sent');
  }],
];

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'http://' + HOST);
    // forms are URL-encoded, whatever Content-Type says (mail.php is posted without one)
    const form = new URLSearchParams(Buffer.concat(chunks).toString('utf8'));
    for (const [method, pattern, handler] of routes) {
      const m = url.pathname.match(pattern);
      if (m && (method === '*' || method === req.method)) {
        return handler(m, form, res);
      }
    }
    send(res, 404, { success: 'notFound' });
  });
});

server.listen(PORT, HOST, () => {
  console.log('Rewards API stand-in listening on http://' + HOST + ':' + PORT);
});
