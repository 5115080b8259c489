// Stand-in for the game's server, which is not rebuilt here. It answers the REST routes and the
// Socket.IO namespace that api/HttpBackend.kt and api/SocketRoomConnection.kt use, with the bodies
// the api/ models decode, and plays a plain game: no phones, so the active player always keeps
// the card. Listens on 127.0.0.1 only. The phones' part: POST /stub/rooms/{code}/players seats a
// player ({"name": "..."}), POST /stub/rooms/{code}/end ends the room as the leader's phone would
// ({"reason": "..."}, closedByHost by default).
//
//   node server.js [--port 8765] [--key stub-app-key] [--min-app-version 1] [--guest-limit 3]
//                  [--apk FILE [--apk-version N]] [--next-ms 8000]
'use strict';

const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const { Server } = require('socket.io');

function flags(argv) {
  const out = {};
  for (let i = 0; i < argv.length; i++) {
    const m = /^--([\w-]+)(?:=(.*))?$/.exec(argv[i]);
    if (!m) throw new Error('unknown argument ' + argv[i]);
    out[m[1]] = m[2] !== undefined ? m[2] : argv[++i];
  }
  return out;
}

const opts = flags(process.argv.slice(2));
const PORT = Number(opts.port ?? 8765);
const APP_KEY = opts.key ?? 'stub-app-key';
const MIN_APP_VERSION = Number(opts['min-app-version'] ?? 1);
const GUEST_LIMIT = Number(opts['guest-limit'] ?? 3);
const NEXT_MS = Number(opts['next-ms'] ?? 8000);
const APK = opts.apk ? readApk(opts.apk) : null;
const APK_VERSION = opts['apk-version'] !== undefined ? Number(opts['apk-version']) : null;

function readApk(path) {
  const bytes = fs.readFileSync(path);
  return { path, size: bytes.length, sha256: crypto.createHash('sha256').update(bytes).digest('hex') };
}

// ---- catalogue -----------------------------------------------------------------------------

const DECKS = [
  { id: 'cinema', fa: 'سینما', en: 'Cinema', playable: 40 },
  { id: 'pop', fa: 'پاپ', en: 'Pop', playable: 40 },
  { id: 'prerev', fa: 'پیش از انقلاب', en: 'Pre-revolution', playable: 0 },
];

const DEFAULT_SETTINGS = {
  deck: 'cinema', targetCards: 10, calendar: 'shamsi', maxPlayers: 20, roundTimerSec: 60,
  stealTieBreak: 'first', turnOrder: 'join', digits: 'fa', hardSteals: false,
};
const PATCHABLE = ['deck', 'targetCards', 'calendar', 'maxPlayers', 'roundTimerSec', 'digits'];

// Cards of a deck, made up: a numbered title and a year between 1960 and 2023.
function cardsOf(deck) {
  const count = (DECKS.find((d) => d.id === deck) || { playable: 40 }).playable || 40;
  return Array.from({ length: count }, (_, i) => {
    const year = 1960 + ((i * 37) % 64);
    return {
      id: `${deck}-${i + 1}`, deck, titleFa: `قطعه ${i + 1}`, titleEn: `Track ${i + 1}`,
      artists: [{ fa: `هنرمند ${i + 1}`, en: `Artist ${i + 1}`, role: deck === 'cinema' ? 'director' : 'singer' }],
      yearGregorian: year, yearShamsi: year - 621,
    };
  });
}

function shuffle(list) {
  for (let i = list.length - 1; i > 0; i--) {
    const j = crypto.randomInt(i + 1);
    [list[i], list[j]] = [list[j], list[i]];
  }
  return list;
}

// ---- audio ---------------------------------------------------------------------------------

// A two-second mono 16-bit sine tone at hz, as a WAV file.
function toneWav(hz) {
  const rate = 8000;
  const samples = rate * 2;
  const buf = Buffer.alloc(44 + samples * 2);
  buf.write('RIFF', 0); buf.writeUInt32LE(36 + samples * 2, 4); buf.write('WAVE', 8);
  buf.write('fmt ', 12); buf.writeUInt32LE(16, 16); buf.writeUInt16LE(1, 20); buf.writeUInt16LE(1, 22);
  buf.writeUInt32LE(rate, 24); buf.writeUInt32LE(rate * 2, 28); buf.writeUInt16LE(2, 32); buf.writeUInt16LE(16, 34);
  buf.write('data', 36); buf.writeUInt32LE(samples * 2, 40);
  for (let i = 0; i < samples; i++) {
    const fade = Math.min(1, i / 400, (samples - i) / 400);
    buf.writeInt16LE(Math.round(Math.sin((2 * Math.PI * hz * i) / rate) * 12000 * fade), 44 + i * 2);
  }
  return buf;
}

const roundAudio = (base, number) => `${base}/stub/audio/${330 + 30 * (number % 8)}.wav`;

// ---- rooms ---------------------------------------------------------------------------------

const guests = new Map(); // guestToken -> { rooms }
const rooms = new Map(); // roomCode -> room
let nsp; // the /app/v1 namespace, set once the server starts

const token = () => crypto.randomBytes(16).toString('hex');

function newCode() {
  const letters = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789';
  for (;;) {
    const code = Array.from({ length: 4 }, () => letters[crypto.randomInt(letters.length)]).join('');
    if (!rooms.has(code)) return code;
  }
}

function patchSettings(settings, patch) {
  for (const k of PATCHABLE) if (patch && patch[k] !== undefined && patch[k] !== null) settings[k] = patch[k];
}

function createRoom(base, body) {
  const code = newCode();
  const settings = { ...DEFAULT_SETTINGS };
  patchSettings(settings, body.settings);
  const room = {
    code, hostToken: token(), base, joinUrl: `${base}/join/${code}`, roomName: body.roomName || undefined,
    setup: body.setup === true, phase: 'lobby', settings, players: [], nextId: 1, leaderId: undefined,
    round: undefined, pending: undefined, paused: undefined, result: undefined, timelines: {}, pile: [],
    timer: undefined, ended: undefined,
  };
  rooms.set(code, room);
  return room;
}

// The HostState frame; absent fields are left out rather than sent as null.
function stateOf(room) {
  const inGame = room.phase === 'inGame';
  return {
    sessionId: room.code, roomName: room.roomName, setup: room.setup, joinUrl: room.joinUrl,
    phase: room.phase, settings: room.settings,
    players: room.players.map((p) => ({ ...p, cardsCount: (room.timelines[p.id] || []).length })),
    leaderId: room.leaderId, round: room.round, paused: room.paused, serverTime: Date.now(),
    result: room.result, answered: [], timelines: room.timelines, drawPileCount: room.pile.length,
    audioUrl: inGame ? roundAudio(room.base, room.round.number) : undefined,
    nextAudioUrl: inGame ? roundAudio(room.base, room.round.number + 1) : undefined,
  };
}

function publish(room) {
  if (nsp) nsp.to(room.code).emit('state', stateOf(room));
}

function endRoom(room, reason) {
  clearTimeout(room.timer);
  room.ended = { reason };
  if (!nsp) return;
  nsp.to(room.code).emit('roomEnded', { reason });
  nsp.in(room.code).disconnectSockets(true);
}

// ---- game ----------------------------------------------------------------------------------

const yearOf = (room, card) => (room.settings.calendar === 'gregorian' ? card.yearGregorian : card.yearShamsi);
const sortTimeline = (room, list) => list.sort((a, b) => yearOf(room, a) - yearOf(room, b));

function after(room, id) {
  const ids = room.players.map((p) => p.id);
  return ids[(ids.indexOf(id) + 1) % ids.length];
}

function schedule(room, ms, fn) {
  clearTimeout(room.timer);
  room.timer = setTimeout(() => { room.timer = undefined; fn(); publish(room); }, Math.max(0, ms));
}

function finish(room, winnerIds, reason) {
  clearTimeout(room.timer);
  room.phase = 'finished';
  room.result = { winnerIds, reason };
  if (room.round && room.round.phase === 'revealed') room.round.nextPlayerId = undefined;
}

function deal(room) {
  room.pile = shuffle(cardsOf(room.settings.deck));
  room.timelines = {};
  for (const p of room.players) room.timelines[p.id] = [room.pile.shift()];
  room.phase = 'inGame';
  room.result = undefined;
  startRound(room, 1, room.players[0].id);
}

function startRound(room, number, playerId) {
  if (room.pile.length === 0) return finish(room, room.players.map((p) => p.id), 'deckExhausted');
  room.pending = room.pile.shift();
  const startedAt = Date.now();
  const sec = room.settings.roundTimerSec;
  room.round = { phase: 'playing', number, activePlayerId: playerId, startedAt };
  if (sec > 0) {
    room.round.timer = { totalSec: sec, endsAt: startedAt + sec * 1000 };
    schedule(room, sec * 1000, () => reveal(room));
  }
}

// The active player keeps the card, placed where it fits in their timeline.
function reveal(room) {
  const round = room.round;
  const card = room.pending;
  const timeline = room.timelines[round.activePlayerId] || [];
  const slot = timeline.filter((c) => yearOf(room, c) <= yearOf(room, card)).length;
  room.timelines[round.activePlayerId] = sortTimeline(room, [...timeline, card]);
  room.round = {
    phase: 'revealed', number: round.number, activePlayerId: round.activePlayerId, card,
    startedAt: round.startedAt, revealedAt: Date.now(), placement: { slot, correct: true }, answers: [],
    outcome: { kind: 'kept', playerId: round.activePlayerId }, overridden: false,
    nextPlayerId: after(room, round.activePlayerId), names: {},
  };
  settle(room);
}

// Finishes the game once someone holds the target count; otherwise deals the next round later
// (an override that takes the winning card away reopens a game that ended on it).
function settle(room) {
  const winners = room.players.filter((p) => (room.timelines[p.id] || []).length >= room.settings.targetCards);
  if (winners.length > 0) return finish(room, winners.map((p) => p.id), 'targetReached');
  if (room.phase === 'finished' && room.result.reason === 'targetReached') {
    Object.assign(room, { phase: 'inGame', result: undefined });
    room.round.nextPlayerId = after(room, room.round.activePlayerId);
  }
  if (room.phase === 'inGame' && !room.paused) nextLater(room);
}

function nextLater(room) {
  const round = room.round;
  schedule(room, NEXT_MS, () => startRound(room, round.number + 1, round.nextPlayerId || after(room, round.activePlayerId)));
}

const COMMANDS = {
  start(room) {
    if (room.phase !== 'lobby') return 'wrongPhase';
    if (room.players.length < 2) return 'notEnoughPlayers';
    deal(room);
  },
  reveal(room) {
    if (room.phase !== 'inGame' || !room.round || room.round.phase !== 'playing') return 'wrongPhase';
    reveal(room);
  },
  skipTurn(room) {
    if (room.phase !== 'inGame' || !room.round || room.round.phase !== 'revealed') return 'wrongPhase';
    room.round.nextPlayerId = after(room, room.round.nextPlayerId || room.round.activePlayerId);
  },
  pause(room) {
    if (room.phase !== 'inGame') return 'wrongPhase';
    if (room.paused) return;
    clearTimeout(room.timer);
    room.paused = { since: Date.now() };
  },
  resume(room) {
    if (room.phase !== 'inGame') return 'wrongPhase';
    if (!room.paused) return;
    const round = room.round;
    if (round.phase === 'playing' && round.timer) {
      round.timer.endsAt += Date.now() - room.paused.since;
      schedule(room, round.timer.endsAt - Date.now(), () => reveal(room));
    } else if (round.phase === 'revealed') {
      nextLater(room);
    }
    room.paused = undefined;
  },
  kick(room, cmd) {
    room.players = room.players.filter((p) => p.id !== cmd.playerId);
    delete room.timelines[cmd.playerId];
    if (room.leaderId === cmd.playerId) room.leaderId = room.players[0] && room.players[0].id;
  },
  updateSettings(room, cmd) {
    patchSettings(room.settings, cmd.settings);
  },
  // cardTo: "discard", the active player's id (kept) or another player's id (stolen); absent keeps
  // the outcome and only marks it overridden. acceptGuessesFrom has no answers to act on here.
  override(room, cmd) {
    const round = room.round;
    if (!round || round.phase !== 'revealed') return 'wrongPhase';
    const to = cmd.cardTo;
    if (to !== undefined && to !== null) {
      if (to !== 'discard' && !room.players.some((p) => p.id === to)) return 'playerNotFound';
      for (const id of Object.keys(room.timelines)) {
        room.timelines[id] = room.timelines[id].filter((c) => c.id !== round.card.id);
      }
      if (to === 'discard') round.outcome = { kind: 'discarded' };
      else {
        round.outcome = { kind: to === round.activePlayerId ? 'kept' : 'stolen', playerId: to };
        room.timelines[to] = sortTimeline(room, [...(room.timelines[to] || []), round.card]);
      }
    }
    round.overridden = true;
    settle(room);
  },
  playAgain(room) {
    if (room.phase !== 'finished') return 'wrongPhase';
    clearTimeout(room.timer);
    Object.assign(room, { phase: 'lobby', round: undefined, pending: undefined, result: undefined, paused: undefined, timelines: {}, pile: [] });
  },
};

function command(room, cmd) {
  const run = cmd && Object.prototype.hasOwnProperty.call(COMMANDS, cmd.type) && COMMANDS[cmd.type];
  if (!run) return { ok: false, error: { code: 'invalidCommand' } };
  const error = run(room, cmd);
  if (error) return { ok: false, error: { code: error } };
  publish(room);
  return { ok: true };
}

// ---- HTTP ----------------------------------------------------------------------------------

function send(res, status, body, type = 'application/json; charset=utf-8') {
  const data = Buffer.isBuffer(body) ? body : body === undefined ? Buffer.alloc(0) : Buffer.from(JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': data.length });
  res.end(data);
}

const fail = (res, status, code, detail) => send(res, status, { error: { code, detail } });

function readJson(req) {
  return new Promise((resolve) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      const text = Buffer.concat(chunks).toString('utf8').trim();
      try { resolve(text ? JSON.parse(text) : {}); } catch (e) { resolve(null); }
    });
  });
}

function hostRoom(req, res, code) {
  const room = rooms.get(code);
  if (!room || room.ended) return fail(res, 404, 'roomNotFound', room && room.ended.reason);
  const auth = req.headers.authorization || '';
  if (auth !== `Bearer ${room.hostToken}`) return fail(res, 403, 'badToken');
  return room;
}

async function handle(req, res) {
  const url = new URL(req.url, 'http://stub');
  const path = url.pathname;
  const base = `http://${req.headers.host}`;
  const method = req.method;
  let m;

  if (method === 'GET' && (m = /^\/stub\/audio\/(\d+)\.wav$/.exec(path))) {
    return send(res, 200, toneWav(Math.min(4000, Number(m[1]))), 'audio/wav');
  }
  if (method === 'GET' && path === '/stub/update.apk' && APK) {
    return send(res, 200, fs.readFileSync(APK.path), 'application/vnd.android.package-archive');
  }
  if (method === 'POST' && (m = /^\/stub\/rooms\/([^/]+)\/players$/.exec(path))) {
    const room = rooms.get(decodeURIComponent(m[1]));
    if (!room || room.ended) return fail(res, 404, 'roomNotFound');
    const body = await readJson(req);
    if (!body || typeof body.name !== 'string' || !body.name) return fail(res, 400, 'badRequest');
    const player = { id: `p${room.nextId++}`, name: body.name, connected: true };
    room.players.push(player);
    if (!room.leaderId) room.leaderId = player.id;
    // A room created in setup mode waits for its leader's phone to finish setting it up.
    if (body.setupDone === true) room.setup = false;
    publish(room);
    return send(res, 201, { id: player.id });
  }
  // The leader's phone ends the room, as the DELETE route does (reason: closedByHost unless given).
  if (method === 'POST' && (m = /^\/stub\/rooms\/([^/]+)\/end$/.exec(path))) {
    const room = rooms.get(decodeURIComponent(m[1]));
    if (!room || room.ended) return fail(res, 404, 'roomNotFound');
    const body = await readJson(req);
    if (!body || (body.reason !== undefined && typeof body.reason !== 'string')) return fail(res, 400, 'badRequest');
    endRoom(room, body.reason || 'closedByHost');
    return send(res, 204);
  }
  if (!path.startsWith('/app/v1/')) return fail(res, 404, 'notFound');

  if (req.headers['x-app-key'] !== APP_KEY) return fail(res, 401, 'badAppKey');
  const appVersion = Number(req.headers['x-app-version']) || 0;

  if (method === 'GET' && path === '/app/v1/config') {
    return send(res, 200, {
      apiVersion: 1, minAppVersion: MIN_APP_VERSION, publicUrl: base,
      audio: { mode: 'clip', clipSeconds: 2, applePreviews: false }, decks: DECKS,
      settings: {
        defaults: DEFAULT_SETTINGS, targetCards: { min: 2, max: 20 }, maxPlayers: { min: 2, max: 20 },
        roundTimerSec: [0, 30, 45, 60, 90], calendar: ['shamsi', 'gregorian'], digits: ['fa', 'latn'],
      },
      winMusic: { decks: { pop: [`${base}/stub/audio/660.wav`] }, default: [`${base}/stub/audio/880.wav`] },
    });
  }
  if (method === 'POST' && path === '/app/v1/guest') {
    const guestToken = token();
    guests.set(guestToken, { rooms: 0 });
    return send(res, 200, { guestToken });
  }
  if (method === 'POST' && path === '/app/v1/guest/claim') {
    const guest = guests.get(req.headers['x-guest-token']);
    if (!guest) return fail(res, 403, 'notAllowed', 'guestTokenInvalid');
    const code = String(crypto.randomInt(100000, 1000000));
    return send(res, 200, { code, url: `${base}/claim/${code}` });
  }
  if (method === 'POST' && path === '/app/v1/rooms') {
    const guestToken = req.headers['x-guest-token'];
    const guest = guestToken === undefined ? null : guests.get(guestToken);
    if (guestToken !== undefined && !guest) return fail(res, 403, 'notAllowed', 'guestTokenInvalid');
    if (guest && guest.rooms >= GUEST_LIMIT) return fail(res, 403, 'notAllowed', 'guestLimitReached');
    const body = await readJson(req);
    if (!body) return fail(res, 400, 'badRequest');
    if (guest) guest.rooms++;
    const room = createRoom(base, body);
    return send(res, 200, { roomCode: room.code, hostToken: room.hostToken, joinUrl: room.joinUrl });
  }
  if ((m = /^\/app\/v1\/rooms\/([^/]+)$/.exec(path)) && (method === 'GET' || method === 'DELETE')) {
    const room = hostRoom(req, res, decodeURIComponent(m[1].replace(/\+/g, ' ')));
    if (!room) return;
    if (method === 'DELETE') {
      endRoom(room, 'closedByHost');
      return send(res, 204);
    }
    return send(res, 200, { roomCode: room.code, joinUrl: room.joinUrl, state: stateOf(room) });
  }
  if (method === 'GET' && path === '/app/v1/update') {
    // Without --apk there is no update: every field keeps its default.
    if (!APK) return send(res, 200, {});
    return send(res, 200, {
      versionCode: APK_VERSION ?? appVersion + 1, size: APK.size, sha256: APK.sha256,
      url: `${base}/stub/update.apk`,
    });
  }
  return fail(res, 404, 'notFound');
}

// ---- start ---------------------------------------------------------------------------------

const server = http.createServer((req, res) => {
  handle(req, res).catch((e) => {
    console.error(e);
    if (!res.headersSent) fail(res, 500, 'internal');
  });
});

const io = new Server(server, { serveClient: false });
nsp = io.of('/app/v1');

function refuse(message, data) {
  const err = new Error(message);
  if (data) err.data = data;
  return err;
}

nsp.use((socket, next) => {
  const { headers, auth } = socket.handshake;
  if (headers['x-app-key'] !== APP_KEY) return next(refuse('badAppKey'));
  const room = rooms.get(auth && auth.roomCode);
  if (!room) return next(refuse('roomNotFound'));
  if (room.ended) return next(refuse('roomNotFound', { ended: room.ended }));
  if (auth.hostToken !== room.hostToken) return next(refuse('badToken'));
  socket.data.room = room;
  next();
});

nsp.on('connection', (socket) => {
  const room = socket.data.room;
  socket.join(room.code);
  socket.emit('state', stateOf(room));
  socket.on('command', (cmd, ack) => {
    const answer = room.ended ? { ok: false, error: { code: 'roomNotFound' } } : command(room, cmd);
    if (typeof ack === 'function') ack(answer);
  });
});

server.listen(PORT, '127.0.0.1', () => {
  console.log(`stub server listening on http://127.0.0.1:${server.address().port}`);
});
