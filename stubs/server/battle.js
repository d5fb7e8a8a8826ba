// Stand-in for the online battle server: socket.io namespace /petrone_battle, rooms in memory,
// two teams of four slots. Answers the events PetroneBattleController emits with the ones it
// listens for ("join", "roominfo", "selectteam", "selectmode", "ready", "useitem" and "exitRoom"
// as JSON strings, "startBattle" without data, "endbattle" with true when red wins).
// addBot(room) puts a computer player into a room (also GET /debug/bot?room=N on port 8000).
const STATS = { 1: { atk: 100, def: 50 }, 2: { atk: 75, def: 100 }, 3: { atk: 50, def: 75 } };  // as BattlePlayer
const HP = 300;
const BOT_PERIOD_MS = 2000, BOT_MAX_HITS = 30, COUNTDOWN_MS = 5000;

const rooms = new Map();  // room number -> room
let nextRoom = 1, nextBotUid = 900001, nsp = null, onResult = () => {};

const members = (room) => [...room.red, ...room.blue].filter(Boolean);
const teamOf = (room, m) => (room.red.includes(m) ? 'red' : 'blue');
const damageOf = (from, to) => Math.max(10, Math.round(STATS[from.mode].atk * 100 / (100 + STATS[to.mode].def)));
const log = (room, text) => console.log(`battle room ${room.rid}: ${text}`);

function slot(m) {
  return m ? { uid: m.uid, name: m.name, level: m.level, hp: m.hp, mhp: m.mhp, kill: m.kill, score: m.score, ready: m.ready, mode: m.mode }
    : { uid: 0 };
}

function sendRoominfo(room, to) {
  const info = { count: members(room).length, rid: room.rid, status: room.status, master: room.master,
    red: { members: room.red.map(slot) }, blue: { members: room.blue.map(slot) } };
  (to || nsp.to(room.name)).emit('roominfo', JSON.stringify(info));
}

function newMember(userinfo, socket) {
  const u = userinfo || {};
  return { uid: Number(u.uid) || 0, name: String(u.nickname || ''), level: Number(u.level) || 0, userid: u.userid,
    hp: HP, mhp: HP, kill: 0, score: 0, ready: false, mode: 1, socket, inBattle: false };
}

// Puts a member into the team with fewer players (red first, or `team` if given). False if full.
function place(room, m, team) {
  const t = team || (room.red.filter(Boolean).length <= room.blue.filter(Boolean).length ? 'red' : 'blue');
  const i = room[t].indexOf(null);
  if (i < 0) return false;
  room[t][i] = m;
  return true;
}

function enter(socket, room, m) {
  leave(socket);
  if (room.status !== 0 || !place(room, m)) {
    console.log(`battle: ${m.name} cannot join room ${room.rid}`);
    return false;
  }
  socket.join(room.name);
  socket.seat = { room, m };
  socket.emit('join', JSON.stringify({ result: 1, rid: room.rid }));
  log(room, `${m.name} (uid ${m.uid}) joined ${teamOf(room, m)}`);
  sendRoominfo(room);
  return true;
}

function leave(socket) {
  const d = socket.seat;
  if (!d) return;
  socket.seat = null;
  socket.leave(d.room.name);
  const room = d.room, t = teamOf(room, d.m);
  room[t][room[t].indexOf(d.m)] = null;
  log(room, `${d.m.name} left`);
  const people = members(room).filter((m) => m.socket);
  if (people.length === 0) {
    members(room).forEach((m) => clearInterval(m.timer));
    rooms.delete(room.rid);
    log(room, 'closed');
    return;
  }
  if (room.master === d.m.uid) room.master = people[0].uid;
  if (!checkEnd(room)) sendRoominfo(room);
}

// The battle ends when a team has nobody left standing; the other team wins. True if it ended.
function checkEnd(room) {
  const standing = (t) => room[t].some((m) => m && m.hp > 0);
  if (room.status !== 1 || (standing('red') && standing('blue'))) return false;
  const redWin = standing('red');
  room.status = 2;
  members(room).forEach((m) => { clearInterval(m.timer); onResult(m.uid, (teamOf(room, m) === 'red') === redWin, m.kill); });
  log(room, `ends, ${redWin ? 'red' : 'blue'} wins`);
  sendRoominfo(room);
  nsp.to(room.name).emit('endbattle', redWin);
  return true;
}

function hit(room, from, to, amount) {
  if (room.status !== 1 || to.hp <= 0) return;
  to.hp = Math.max(0, to.hp - amount);
  if (from) { from.score += amount; if (to.hp === 0) from.kill++; }
  log(room, `${to.name} hit for ${amount}${from ? ' by ' + from.name : ''}, hp ${to.hp}`);
  if (!checkEnd(room)) sendRoominfo(room);
}

function startBattle(room) {
  log(room, 'battle starts');
  nsp.to(room.name).emit('startBattle');
  for (const bot of members(room).filter((m) => !m.socket)) {
    let hits = 0;
    setTimeout(() => {
      bot.timer = setInterval(() => {
        const foes = room[teamOf(room, bot) === 'red' ? 'blue' : 'red'].filter((m) => m && m.hp > 0);
        if (room.status !== 1 || !foes.length || ++hits > BOT_MAX_HITS) return clearInterval(bot.timer);
        hit(room, bot, foes[0], damageOf(bot, foes[0]));
      }, BOT_PERIOD_MS);
    }, COUNTDOWN_MS);
  }
}

function attach(namespace, resultCallback) {
  nsp = namespace;
  onResult = resultCallback || onResult;
  nsp.on('connection', (socket) => {
    console.log(`battle: connection ${socket.id}`);
    const on = (event, fn) => socket.on(event, (msg) => {
      const d = socket.seat, m = msg || {};
      console.log(`battle: ${event} ${JSON.stringify(m)}`);
      if (fn.length > 1 && !d) return;  // the handlers taking (m, d) need a room
      fn(m, d);
    });
    on('createRoom', (m) => {
      const room = { rid: nextRoom++, status: 0, red: [null, null, null, null], blue: [null, null, null, null] };
      room.name = 'room' + room.rid;
      rooms.set(room.rid, room);
      const me = newMember(m.userinfo, socket);
      room.master = me.uid;
      enter(socket, room, me);
    });
    on('join', (m) => {
      const room = rooms.get(Number(m.roomid));
      // A join that fails drops the link: the app's only answer to a refused join is its disconnect.
      if (!room || !enter(socket, room, newMember(m.userinfo, socket))) socket.disconnect();
    });
    on('exitRoom', () => { leave(socket); socket.emit('exitRoom', JSON.stringify({ result: 1 })); });
    on('selectteam', (m, d) => {
      const t = m.team ? 'red' : 'blue', from = teamOf(d.room, d.m);
      const okay = d.room.status === 0 && !d.m.ready && (t === from || d.room[t].includes(null));
      if (okay && t !== from) { d.room[from][d.room[from].indexOf(d.m)] = null; place(d.room, d.m, t); }
      socket.emit('selectteam', JSON.stringify({ result: okay ? 1 : 0, team: teamOf(d.room, d.m) === 'red' }));
      sendRoominfo(d.room);
    });
    on('selectmode', (m, d) => {
      const okay = d.room.status === 0 && STATS[m.mode] !== undefined;
      if (okay) { d.m.mode = Number(m.mode); d.m.hp = d.m.mhp = HP; }
      socket.emit('selectmode', JSON.stringify({ result: okay ? 1 : 0, mode: d.m.mode }));
      sendRoominfo(d.room);
    });
    on('ready', (m, d) => {
      const okay = d.room.status === 0 && d.m.uid !== d.room.master;
      if (okay) d.m.ready = !!m.ready;
      socket.emit('ready', JSON.stringify({ result: okay ? 1 : 0, ready: d.m.ready }));
      sendRoominfo(d.room);
    });
    on('start', (m, d) => {
      const others = members(d.room).filter((x) => x !== d.m);
      if (d.room.status === 0 && d.m.uid === d.room.master && others.length > 0 && others.every((x) => x.ready)
          && d.room.red.some(Boolean) && d.room.blue.some(Boolean)) {
        d.room.status = 1;
        members(d.room).forEach((x) => { x.hp = x.mhp; x.inBattle = !x.socket; });
        log(d.room, 'starting');
        sendRoominfo(d.room);
      } else sendRoominfo(d.room, socket);  // refused: the room as it is, which ends the app's wait
    });
    on('readyForBattle', (m, d) => {
      if (d.room.status !== 1 || d.m.inBattle) return;
      d.m.inBattle = true;
      if (members(d.room).every((x) => x.inBattle)) startBattle(d.room);
    });
    on('recvIRDamage', (m, d) => {
      const from = d.room[teamOf(d.room, d.m) === 'red' ? 'blue' : 'red'][Number(m.atk)];
      if (from) hit(d.room, from, d.m, damageOf(from, d.m));
    });
    on('damage', (m, d) => hit(d.room, null, d.m, Math.max(0, Number(m.damage) || 0)));
    on('updateHP', (m, d) => {
      d.m.hp = Math.max(0, Number(m.hp) || 0);
      d.m.mhp = Math.max(d.m.mhp, d.m.hp);
      if (!checkEnd(d.room)) sendRoominfo(d.room);
    });
    on('useitem', (m, d) => socket.to(d.room.name).emit('useitem', JSON.stringify({ uid: d.m.uid, item: Number(m.item), team: teamOf(d.room, d.m) === 'red' })));
    on('removeitem', () => {});
    socket.on('disconnect', () => { console.log(`battle: disconnect ${socket.id}`); leave(socket); });
  });
}

// Adds a computer player to a waiting room, on the team facing the room master, already ready.
// Once the battle runs it hits the first standing foe every 2 s (at most 30 hits).
function addBot(rid) {
  const room = rooms.get(rid);
  if (!room || room.status !== 0) return { result: 0, message: `no waiting room ${rid}` };
  const master = members(room).find((m) => m.uid === room.master);
  const bot = newMember({ uid: nextBotUid++, nickname: 'Bot', level: 1 }, null);
  bot.name += bot.uid - 900000;
  bot.ready = true;
  if (!place(room, bot, master && teamOf(room, master) === 'red' ? 'blue' : 'red')) return { result: 0, message: 'that team is full' };
  log(room, `${bot.name} (uid ${bot.uid}) joined ${teamOf(room, bot)}`);
  sendRoominfo(room);
  return { result: 1, rid, uid: bot.uid, team: teamOf(room, bot) };
}

module.exports = { attach, addBot };
