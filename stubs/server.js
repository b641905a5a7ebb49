// Replacement for the app's backend, which cannot be had: Node with no packages.
//   node stubs/server.js [port]     (default 8642, the port of the app's server_url setting)
// Users live in memory. GET api/resources serves www/resources.json with its URLs made absolute
// from the request's Host; other GETs serve the static files of www/.
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const port = Number(process.argv[2] || 8642);
const www = path.join(__dirname, 'www');
const types = { '.html': 'text/html; charset=utf-8', '.json': 'application/json', '.png': 'image/png' };

const users = new Map(); // username -> user, password included
let nextId = 1;

function send(res, status, body) {
  if (body === undefined) {
    res.writeHead(status);
    res.end();
  } else {
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(body));
  }
}

// The user as the app sees it: everything but the password.
function publicUser(user) {
  const copy = Object.assign({}, user);
  delete copy.password;
  return copy;
}

function authorized(req, id) {
  const user = [...users.values()].find((u) => u.id === id);
  return user && req.headers.authorization === 'Token ' + user.token ? user : null;
}

function readJson(req) {
  return new Promise((resolve, reject) => {
    let data = '';
    req.on('data', (chunk) => { data += chunk; });
    req.on('end', () => {
      try {
        resolve(data ? JSON.parse(data) : {});
      } catch (e) {
        reject(e);
      }
    });
  });
}

async function handle(req, res) {
  const url = new URL(req.url, 'http://' + req.headers.host);
  const route = req.method + ' ' + url.pathname;
  let match;

  if (route === 'GET /api/resources') {
    const resources = JSON.parse(fs.readFileSync(path.join(www, 'resources.json'), 'utf8'));
    const base = 'http://' + req.headers.host + '/';
    for (const item of resources.data) {
      item.small_resolution = new URL(item.small_resolution, base).href;
      item.full_resolution = new URL(item.full_resolution, base).href;
    }
    return send(res, 200, resources);
  }

  if (route === 'POST /api/login') {
    const body = await readJson(req);
    const user = users.get(body.username);
    return user && user.password === body.password ? send(res, 200, publicUser(user)) : send(res, 401, { error: 'Invalid credentials' });
  }

  if (route === 'POST /api/register') {
    const body = await readJson(req);
    const existing = users.get(body.username);
    if (existing) {
      return existing.password === body.password ? send(res, 200, publicUser(existing)) : send(res, 409, { error: 'Username taken' });
    }
    const user = Object.assign({}, body, { id: nextId++, token: crypto.randomBytes(20).toString('hex'), devices: [] });
    users.set(user.username, user);
    return send(res, 200, publicUser(user));
  }

  if (req.method === 'DELETE' && (match = url.pathname.match(/^\/api\/users\/(\d+)$/))) {
    const user = authorized(req, Number(match[1]));
    if (!user) return send(res, 401, { error: 'Not authorized' });
    users.delete(user.username);
    return send(res, 204);
  }

  if (req.method === 'POST' && (match = url.pathname.match(/^\/api\/users\/(\d+)\/devices$/))) {
    const user = authorized(req, Number(match[1]));
    if (!user) return send(res, 401, { error: 'Not authorized' });
    const body = await readJson(req);
    if (!user.devices.includes(body.registration_id)) user.devices.push(body.registration_id);
    return send(res, 204);
  }

  if (req.method === 'GET') {
    const file = path.join(www, decodeURIComponent(url.pathname));
    if (fs.existsSync(file) && fs.statSync(file).isFile()) {
      res.writeHead(200, { 'Content-Type': types[path.extname(file)] || 'application/octet-stream' });
      return fs.createReadStream(file).pipe(res);
    }
  }

  send(res, 404, { error: 'Not found' });
}

http.createServer((req, res) => {
  handle(req, res).catch((e) => send(res, 400, { error: e.message }));
}).listen(port, () => console.log('Backend stand-in listening on http://localhost:' + port + '/'));
