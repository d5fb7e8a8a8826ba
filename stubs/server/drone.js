/*
 * Stand-in for the drone: its Wi-Fi link (TCP 23000 control packets, HTTP 80 camera command) and,
 * through a relay port, its BLE link. One simulated drone answers both links with the same rules.
 *
 * Packets (command codes and payloads as written at the top of src/main/cpp/native-lib.c and
 * ble-lib.c; numbers little-endian):
 *   TCP 23000 (Wi-Fi), both ways: [size][x][command][length][payload]
 *       size = 3 + length, x = sender (0x01 app, 0x02 drone), length = payload bytes.
 *   TCP 23001 (BLE relay), both ways: [n][command][payload]
 *       n = 1 + payload bytes; [command][payload] is one GATT value. The Java side relays each
 *       write on DF02 here and hands each answer frame (without n) out as a DF01 notification.
 *   HTTP 80: GET /server.command?command=set_resol&width=..&height=.. sets the camera resolution
 *       (kept as camera), answers 200 "OK". GET /debug/state answers the drone's state as JSON
 *       (mode, flight, drive, control, camera, headings: heading resets, ...) for tests.
 *       GET /debug/power?on=0 switches the drone's Wi-Fi off (port 23000 closes, its links drop),
 *       on=1 back on. GET /debug/firmware?main=N&sub=N flashes those versions (as a drone with
 *       older firmware).
 *       GET /debug/hit?team=red|blue|N&value=N calls sendHit (another team's drone hits this one).
 *
 * Rules (same on both links):
 *   0x01 Ack                          -> 0x31 state
 *   0x11 Request [code]               -> that packet: 0x31 state, 0x34 trim, 0x37 flight
 *                                        counters, 0x38 drive counters
 *   0x12 Command [type][option]       -> changes the drone, then 0x31 state
 *        0x10 mode, 0x11 coordinate (1 absolute, 2 relative), 0x12 heading, 0x13 turn,
 *        0x14 gyro reset, 0x20 flight event (1 take-off, 2 landing, 3 emergency stop),
 *        0x21 drive event (1 stop)
 *   0x13 Control [4 x s8]             kept; in drive mode a non-zero value starts driving
 *   0x20/0x21/0x22 LED                kept
 *   0x34 Trim [5 x s16]               kept (answered later to 0x11 [0x34])
 *   0x40 IR [id][u32]                 the drone fires it (kept in fired; nobody else is hit)
 *   0x90 Lookup [device]              -> 0x91 [0][device u32][type][version u16]
 *   0x92 Update [index u16][block]    -> 0x93 [index + 1 u16]; block 0 of an image carries its header
 *                                        ('E','B', part, image, version u16, length u16): once the block
 *                                        with the last byte is in, that part runs the new version
 * sendHit(team, value) sends 0x40 [1][4 bytes of value, byte 0 = team << 4] to every client.
 *
 * Start alone: node stubs/server/drone.js   (host from PETRONE_DRONE, default 127.0.0.2)
 * Or: require('./drone').start({host})
 */
'use strict';

const net = require('net');
const http = require('http');

const FLIGHT_READY = 1, FLIGHT_TAKEOFF = 2, FLIGHT_FLIGHT = 3, FLIGHT_STOP = 5, FLIGHT_LANDING = 6;
const DRIVE_NONE = 0, DRIVE_READY = 1, DRIVE_DRIVE = 3, DRIVE_STOP = 4;
const NAMES = {
  0x01: 'Ack', 0x11: 'Request', 0x12: 'Command', 0x13: 'Control', 0x20: 'LedMode', 0x21: 'LedColor',
  0x22: 'LedColors', 0x31: 'State', 0x34: 'Trim', 0x37: 'Flight', 0x38: 'Drive', 0x40: 'IR',
  0x90: 'Lookup', 0x91: 'Version', 0x92: 'Update', 0x93: 'UpdateNext'
};

const drone = {
  mode: 0x10,
  flight: FLIGHT_READY,
  drive: DRIVE_NONE,
  orientation: 1,
  coordinate: 2,
  headings: 0,
  battery: Number(process.env.PETRONE_BATTERY || 90),
  trim: [0, 0, 0, 0, 0],            // roll, pitch, yaw, throttle, wheel
  control: [0, 0, 0, 0],
  led: {},
  fired: [],                        // IR words the drone fired (hex), oldest first
  camera: { width: 480, height: 320 },
  flightMs: 0, flightSince: 0, takeoffs: 0, landings: 0, flightAccidents: 0,
  driveMs: 0, driveSince: 0, driveAccidents: 0,
  gyroResets: 0,
  firmware: {
    1: { type: 0x10, version: Number(process.env.PETRONE_MAIN_VERSION || 1) },
    2: { type: 0x20, version: Number(process.env.PETRONE_SUB_VERSION || 1) }
  },
  timer: null
};
const startBattery = drone.battery;
const clients = new Set();

function hex(buf) {
  return Array.from(buf, (b) => b.toString(16).padStart(2, '0')).join(' ');
}

function airborne(s) { return s >= FLIGHT_TAKEOFF && s <= 4 || s === FLIGHT_LANDING; }

function setFlight(s) {
  const now = Date.now();
  if (airborne(drone.flight) && !airborne(s)) drone.flightMs += now - drone.flightSince;
  if (!airborne(drone.flight) && airborne(s)) drone.flightSince = now;
  drone.flight = s;
}

function setDrive(s) {
  const now = Date.now();
  if (drone.drive === DRIVE_DRIVE && s !== DRIVE_DRIVE) drone.driveMs += now - drone.driveSince;
  if (drone.drive !== DRIVE_DRIVE && s === DRIVE_DRIVE) drone.driveSince = now;
  drone.drive = s;
}

function flightMs() { return drone.flightMs + (airborne(drone.flight) ? Date.now() - drone.flightSince : 0); }
function driveMs() { return drone.driveMs + (drone.drive === DRIVE_DRIVE ? Date.now() - drone.driveSince : 0); }

// One percent of battery per minute of flight or drive.
function battery() {
  return Math.max(5, startBattery - Math.floor((flightMs() + driveMs()) / 60000));
}

// A status that lasts a while (take-off, landing, stop) moves on by itself.
function later(ms, fn) {
  clearTimeout(drone.timer);
  drone.timer = setTimeout(fn, ms);
}

function state() {
  return Buffer.from([drone.mode, 1, drone.flight, drone.drive, drone.orientation, drone.coordinate, battery()]);
}

function trim() {
  const b = Buffer.alloc(10);
  drone.trim.forEach((v, i) => b.writeInt16LE(v, i * 2));
  return b;
}

function flightCounters() {
  const b = Buffer.alloc(14);
  b.writeBigUInt64LE(BigInt(flightMs()), 0);
  b.writeUInt16LE(drone.takeoffs & 0xffff, 8);
  b.writeUInt16LE(drone.landings & 0xffff, 10);
  b.writeUInt16LE(drone.flightAccidents & 0xffff, 12);
  return b;
}

function driveCounters() {
  const b = Buffer.alloc(10);
  b.writeBigUInt64LE(BigInt(driveMs()), 0);
  b.writeUInt16LE(drone.driveAccidents & 0xffff, 8);
  return b;
}

// Takes one firmware block (see 0x92 above).
function update(index, block) {
  if (index === 0 && block.toString('latin1', 0, 2) === 'EB') {
    drone.image = { part: block[2], version: block.readUInt16LE(4), length: block.readUInt16LE(6) };
  }
  const image = drone.image;
  if (image && drone.firmware[image.part] && (index + 1) * 16 >= image.length) {
    drone.firmware[image.part].version = image.version;
    drone.image = null;
    console.log(`[drone] firmware part ${image.part} now runs version ${image.version}`);
  }
}

const PACKETS = { 0x31: state, 0x34: trim, 0x37: flightCounters, 0x38: driveCounters };

function setMode(mode) {
  drone.mode = mode;
  setFlight(mode < 0x20 ? FLIGHT_READY : 0);
  setDrive(mode >= 0x20 ? DRIVE_READY : DRIVE_NONE);
}

function command(type, option) {
  switch (type) {
    case 0x10: setMode(option); break;
    case 0x11: drone.coordinate = option; break;
    case 0x12: drone.headings++; break;
    case 0x20:
      if (option === 1 && drone.mode < 0x20 && drone.flight === FLIGHT_READY) {
        drone.takeoffs++;
        setFlight(FLIGHT_TAKEOFF);
        later(1500, () => setFlight(FLIGHT_FLIGHT));
      } else if (option === 2 && airborne(drone.flight)) {
        drone.landings++;
        setFlight(FLIGHT_LANDING);
        later(1500, () => setFlight(FLIGHT_READY));
      } else if (option === 3) {
        if (drone.mode < 0x20) {
          setFlight(FLIGHT_STOP);
          later(500, () => setFlight(FLIGHT_READY));
        } else {
          setDrive(DRIVE_STOP);
          later(500, () => setDrive(DRIVE_READY));
        }
      }
      break;
    case 0x21:
      if (option === 1 && drone.mode >= 0x20) {
        setDrive(DRIVE_STOP);
        later(500, () => setDrive(DRIVE_READY));
      }
      break;
    case 0x14: drone.gyroResets++; break;
    // 0x13 turn changes nothing the drone reports.
  }
}

// Applies one packet from the app; returns the answers as [command, payload] pairs.
function handle(cmd, p) {
  switch (cmd) {
    case 0x01: return [[0x31, state()]];
    case 0x11: return PACKETS[p[0]] ? [[p[0], PACKETS[p[0]]()]] : [];
    case 0x12: command(p[0], p[1]); return [[0x31, state()]];
    case 0x13:
      drone.control = [p.readInt8(0), p.readInt8(1), p.readInt8(2), p.readInt8(3)];
      if (drone.mode >= 0x20 && drone.drive === DRIVE_READY && drone.control.some((v) => v !== 0)) setDrive(DRIVE_DRIVE);
      return [];
    case 0x20: drone.led.eyeMode = p[0]; drone.led.armMode = p[1]; return [];
    case 0x21: drone.led[p[0] === 1 ? 'eye' : 'arm'] = [p[1], p[2], p[3]]; return [];
    case 0x22: drone.led.eye = [p[0], p[1], p[2]]; drone.led.arm = [p[3], p[4], p[5]]; return [];
    case 0x34: drone.trim = [0, 1, 2, 3, 4].map((i) => p.readInt16LE(i * 2)); return [];
    case 0x40: drone.fired.push(hex(p)); return [];
    case 0x90: {
      const fw = drone.firmware[p[0]];
      if (!fw) return [];
      const b = Buffer.alloc(8);
      b.writeUInt32LE(p[0], 1);
      b[5] = fw.type;
      b.writeUInt16LE(fw.version, 6);
      return [[0x91, b]];
    }
    case 0x92: {
      update(p.readUInt16LE(0), p.subarray(2));
      const b = Buffer.alloc(2);
      b.writeUInt16LE((p.readUInt16LE(0) + 1) & 0xffff, 0);
      return [[0x93, b]];
    }
  }
  return [];
}

function log(client, dir, frame, cmd) {
  console.log(`[drone] ${client.name} ${dir} ${NAMES[cmd] || 'cmd'} ${hex(frame)}`);
}

function send(client, cmd, payload) {
  const frame = client.kind === 'tcp'
    ? Buffer.concat([Buffer.from([3 + payload.length, 0x02, cmd, payload.length]), payload])
    : Buffer.concat([Buffer.from([1 + payload.length, cmd]), payload]);
  log(client, 'sent', frame, cmd);
  client.sock.write(frame);
}

// Cuts the stream into frames: the first byte counts the bytes that follow.
function attach(sock, kind) {
  const client = { kind, sock, name: `${kind === 'tcp' ? 'wifi' : 'ble'} ${sock.remoteAddress}:${sock.remotePort}` };
  let buf = Buffer.alloc(0);
  clients.add(client);
  console.log(`[drone] ${client.name} connected`);
  sock.on('data', (data) => {
    buf = Buffer.concat([buf, data]);
    while (buf.length > 0 && buf.length >= 1 + buf[0]) {
      const frame = buf.subarray(0, 1 + buf[0]);
      buf = buf.subarray(1 + buf[0]);
      if (frame.length === 1) continue;
      const cmd = kind === 'tcp' ? frame[2] : frame[1];
      const payload = kind === 'tcp' ? frame.subarray(4, 4 + frame[3]) : frame.subarray(2);
      log(client, 'recv', frame, cmd);
      for (const [c, p] of handle(cmd, payload)) send(client, c, p);
    }
  });
  sock.on('error', (e) => console.log(`[drone] ${client.name} ${e.message}`));
  sock.on('close', () => {
    clients.delete(client);
    console.log(`[drone] ${client.name} closed`);
  });
}

// IR hit as the app parses it: team 1 red / 2 blue goes into byte 0 as team << 4; value is the
// 32-bit IR word as the app fires it (byte 2 character, byte 3 item), its byte 0 replaced.
function sendHit(team, value) {
  const t = team === 'red' ? 1 : team === 'blue' ? 2 : Number(team);
  const p = Buffer.alloc(5);
  p[0] = 1;
  p.writeUInt32LE((((Number(value) || 0) & ~0xff) | (t << 4)) >>> 0, 1);
  for (const client of clients) send(client, 0x40, p);
  return clients.size;
}

function listen(server, port, host, what) {
  server.on('error', (e) => console.log(`[drone] ${what} ${host}:${port} ${e.message}`));
  server.listen(port, host, () => console.log(`[drone] ${what} listening on ${host}:${port}`));
  return server;
}

function start(opts) {
  const host = (opts && opts.host) || process.env.PETRONE_DRONE || '127.0.0.2';
  const wifi = () => listen(net.createServer((s) => attach(s, 'tcp')), 23000, host, 'wifi control');
  let tcp = wifi();
  const ble = listen(net.createServer((s) => attach(s, 'ble')), 23001, host, 'ble relay');
  const web = listen(http.createServer((req, res) => {
    const url = new URL(req.url, 'http://drone');
    if (req.method === 'GET' && url.pathname === '/debug/hit') {
      res.writeHead(200, { 'Content-Type': 'text/plain' });
      return res.end(`hit sent to ${sendHit(url.searchParams.get('team'), url.searchParams.get('value'))} clients`);
    }
    if (req.method === 'GET' && url.pathname === '/debug/power') {
      const on = url.searchParams.get('on') === '1';
      if (!on && tcp.listening) {
        tcp.close();
        for (const c of clients) if (c.kind === 'tcp') c.sock.destroy();
      }
      if (on && !tcp.listening) tcp = wifi();
      console.log(`[drone] power ${on ? 'on' : 'off'}`);
      res.writeHead(200, { 'Content-Type': 'text/plain' });
      return res.end('OK');
    }
    if (req.method === 'GET' && url.pathname === '/debug/state') {
      res.writeHead(200, { 'Content-Type': 'application/json' });
      return res.end(JSON.stringify(drone, (k, v) => (k === 'timer' ? undefined : v)));
    }
    if (req.method === 'GET' && url.pathname === '/debug/firmware') {
      drone.firmware[1].version = Number(url.searchParams.get('main'));
      drone.firmware[2].version = Number(url.searchParams.get('sub'));
      console.log(`[drone] firmware flashed: main ${drone.firmware[1].version}, sub ${drone.firmware[2].version}`);
      res.writeHead(200, { 'Content-Type': 'text/plain' });
      return res.end('OK');
    }
    const ok = req.method === 'GET' && url.pathname === '/server.command';
    if (ok && url.searchParams.get('command') === 'set_resol')
      drone.camera = { width: Number(url.searchParams.get('width')), height: Number(url.searchParams.get('height')) };
    console.log(`[drone] http ${req.method} ${req.url} -> ${ok ? 200 : 404}`);
    res.writeHead(ok ? 200 : 404, { 'Content-Type': 'text/plain' });
    res.end(ok ? 'OK' : 'Not found');
  }), 80, host, 'http');
  return {
    tcp, ble, http: web,
    close() { clearTimeout(drone.timer); tcp.close(); ble.close(); web.close(); for (const c of clients) c.sock.destroy(); }
  };
}

module.exports = { start, sendHit };

if (require.main === module) start();
