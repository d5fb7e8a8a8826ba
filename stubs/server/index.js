// Stand-in for the app's outside servers: the account server (sign-in, sign-up, password reset,
// nickname), the firmware server (version list and image files) and the play-time stats server,
// on ports 80 and 8000 of PETRONE_SERVER, plus the battle server (socket.io, battle.js) on port
// 8000. Accounts live in memory. Also starts the drone stand-in (drone.js) when it is there.
const http = require('http');
const fs = require('fs');
const path = require('path');
const battle = require('./battle');

const HOST = process.env.PETRONE_SERVER || '127.0.0.1';
const FIRMWARE = { main: 2, sub: 2 };  // newest versions offered; the drone stand-in reports lower ones

const accounts = new Map();  // e-mail -> account
let nextUid = 1;
const ok = (more) => Object.assign({ result: 1 }, more);
const fail = (message) => ({ result: 0, message });
const key = (email) => String(email || '').trim().toLowerCase();
const validEmail = (email) => /^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email);
const byUid = (uid) => [...accounts.values()].find((a) => a.uid === Number(uid));
const nicknameTaken = (nick, self) => [...accounts.values()].some((a) => a !== self && a.nickname === nick);

function createAccount(email, fields) {
  const a = Object.assign({ uid: nextUid++, email, password: null, country: '', nickname: '', flight: 0, drive: 0,
    battle: { count: 0, win: 0, lose: 0, draw: 0, kill: 0 }, userinfo: { rank: 1, exp: 0, point: 0 } }, fields);
  accounts.set(email, a);
  return a;
}

// The answer every sign-in gives (login.java reads these fields).
const signedIn = (a) => ok({ uid: a.uid, nickname: a.nickname, battle: a.battle, userinfo: a.userinfo, flight: a.flight, drive: a.drive });

// The e-mail inside a Google ID token (a JWT: header.payload.signature, payload base64url JSON).
function googleEmail(token) {
  try { return key(JSON.parse(Buffer.from(String(token).split('.')[1], 'base64').toString()).email); } catch (e) { return ''; }
}

// Firmware image: 512 bytes, header 'E','B', part (1 main, 2 sub), image (0 a, 1 b), version and
// length (16-bit little endian), then a fixed byte pattern.
function firmwareImage(part, version, image) {
  const b = Buffer.alloc(512);
  for (let i = 8; i < b.length; i++) b[i] = (i * 7 + part * 16 + image) & 0xff;
  b.write('EB', 0); b[2] = part; b[3] = image; b.writeUInt16LE(version, 4); b.writeUInt16LE(b.length, 6);
  return b;
}

const routes = {
  'POST /auth/petrone/signin': (p) => {
    const a = accounts.get(key(p.email));
    return a && a.password !== null && a.password === p.password ? signedIn(a) : fail('The e-mail or the password is wrong.');
  },
  'POST /auth/petrone/google': (p) => {
    const email = googleEmail(p.idtoken);
    if (!validEmail(email)) return fail('The Google token is not valid.');
    return signedIn(accounts.get(email) || createAccount(email, { google: true }));
  },
  'POST /Petrone/facebook_verification.php': (p) => {
    const email = key(p.email);
    if (!validEmail(email) || !p.fid || !p.idtoken) return fail('The Facebook sign-in is not valid.');
    const a = accounts.get(email) || createAccount(email, { fid: p.fid });
    if (a.fid && a.fid !== p.fid) return fail('This e-mail belongs to another Facebook account.');
    a.fid = p.fid;
    return ok();
  },
  'POST /auth/petrone/facebook': (p) => {
    const a = accounts.get(key(p.email));
    return a && a.fid ? signedIn(a) : fail('This Facebook account is not verified.');
  },
  'POST /Petrone/signup_v2.php': (p) => {
    const email = key(p.email);
    if (!validEmail(email)) return fail('Enter your e-mail address.');
    if (accounts.has(email)) return fail('This e-mail is already registered.');
    if (p.type === 'email') return ok();
    if (p.type !== 'signup') return fail('Unknown request.');
    if (!p.password) return fail('Enter your password.');
    createAccount(email, { password: p.password, country: p.country || '' });
    return ok();
  },
  'POST /Petrone/reset_v2.php': (p) => {
    const a = accounts.get(key(p.email));
    if (!a || a.password === null) return fail('No account has this e-mail.');
    if (p.type === 'CHECK_EMAIL') {
      a.resetCode = String(100000 + Math.floor(Math.random() * 900000));
      console.log(`mail to ${a.email}: password reset code ${a.resetCode}`);
      return ok();
    }
    if (!a.resetCode || p.code !== a.resetCode) return fail('The verification code is wrong.');
    if (p.type === 'CHECK_CODE') return ok();
    if (p.type !== 'CHECK_NEW_PASSWORD') return fail('Unknown request.');
    if (!p.password) return fail('Enter your password.');
    a.password = p.password;
    delete a.resetCode;
    return ok();
  },
  'POST /Petrone/petrone_chekcer.php': (p) => {
    const nick = String(p.nickname || '').trim();
    if (p.type === 'check') return { result: !nick || nicknameTaken(nick) ? 1 : 0 };  // 0: free
    if (p.type !== 'updatenickname') return fail('Unknown request.');
    const a = accounts.get(key(p.email));
    if (!a) return fail('No account has this e-mail.');
    if (!nick || nicknameTaken(nick, a)) return fail('This nickname is already taken.');
    a.nickname = nick;
    return ok();
  },
  'POST /Petrone/firmware.php': (p, req) => {
    const base = `http://${req.headers.host || HOST}/Petrone/firmware`;
    const entry = (m, s) => ({ main: { version: m, url: `${base}/main/${m}` }, sub: { version: s, url: `${base}/sub/${s}` } });
    return { versionInfo: [entry(FIRMWARE.main - 1, FIRMWARE.sub - 1), entry(FIRMWARE.main, FIRMWARE.sub)] };
  },
  'GET /debug/bot': (p) => battle.addBot(Number(p.room)),
};
for (const kind of ['flight', 'drive']) {
  routes[`POST /petrone/${kind}`] = (p) => {
    const a = byUid(p.uid), time = Number(p.time);
    if (!a || !(Number.isInteger(time) && time > 0)) return fail('Unknown user or bad time.');
    a[kind] += time;
    return ok({ [kind]: a[kind] });
  };
}
routes['GET /Petrone/firmware.php'] = routes['POST /Petrone/firmware.php'];

// Form fields of a body: url-encoded, or multipart/form-data (text parts).
function parseForm(type, body) {
  const m = /multipart\/form-data;.*boundary="?([^";]+)"?/i.exec(type || '');
  if (!m) return Object.fromEntries(new URLSearchParams(body.toString()));
  const fields = {};
  for (const part of body.toString('latin1').split('--' + m[1])) {
    const f = /name="([^"]*)"[^]*?\r\n\r\n([^]*)\r\n$/.exec(part);
    if (f) fields[f[1]] = Buffer.from(f[2], 'latin1').toString();
  }
  return fields;
}

function handle(req, res) {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'http://x');
    const params = Object.assign(Object.fromEntries(url.searchParams), parseForm(req.headers['content-type'], Buffer.concat(chunks)));
    const image = /^\/Petrone\/firmware\/(main|sub)\/(\d+)\/image_([ab])\.eb$/.exec(url.pathname);
    const route = routes[`${req.method} ${url.pathname}`];
    let status = 200, body, type = 'application/json';
    if (image && req.method === 'GET') {
      body = firmwareImage(image[1] === 'main' ? 1 : 2, Number(image[2]), image[3] === 'b' ? 1 : 0);
      type = 'application/octet-stream';
    } else if (route) body = JSON.stringify(route(params, req));
    else { status = 404; body = JSON.stringify(fail('Not found')); }
    const shown = JSON.stringify(params, (k, v) => (k === 'password' ? '***' : v));
    console.log(`${req.method} ${req.headers.host}${url.pathname} ${shown} -> ${status} ${type === 'application/json' ? body : body.length + ' bytes'}`);
    res.writeHead(status, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(body) });
    res.end(body);
  });
}

for (const port of [80, 8000]) {
  const server = http.createServer(handle);
  if (port === 8000) battle.attach(require('socket.io')(server).of('/petrone_battle'), (uid, won, kills) => {
    const a = byUid(uid);
    if (!a) return;
    a.battle.count++; a.battle[won ? 'win' : 'lose']++; a.battle.kill += kills;
  });
  server.listen(port, HOST, () => console.log(`server listening on ${HOST}:${port}`));
}

if (fs.existsSync(path.join(__dirname, 'drone.js'))) require('./drone').start({ host: process.env.PETRONE_DRONE || '127.0.0.2' });
