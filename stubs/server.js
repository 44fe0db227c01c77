// Stand-in for the real chat service, written for this project (tests and local runs only).
// One in-memory Node server for the chat API, the socket.io stream and the update host.
// Start: node stubs/server.js --port 8787   (or PORT=8787; add --corrupt-apk or CORRUPT_APK=1
// to serve an update package whose bytes don't match the announced sha256). Listens on 127.0.0.1.
//
// Register invite codes (reusable): AYW-INVITE-2026, AYW-TEST-CODE
// Redeem codes (once per user, +100 image credits each): BONUS-100-A, BONUS-100-B, BONUS-100-C
// Bind-invite codes (once per user, set the tier): PLUS-2026 -> plus, PRO-2026 -> pro
// A user registered with an email must give a 6-digit code; it is printed as `LOGIN CODE <user> <code>`.
// Message triggers (whole words, any case): "error" -> error event; "flaky" -> error on the first
// send of that text, normal reply on the next; "long" -> slow reply of ~6 s; "truncated" -> stream_end
// with retryable:true; "drop" -> a few chunks, then the connection is cut (no stream_end;
// the client reconnects).
// In single replies, modes balanced and ultimate begin with a <think>…</think> part.
// In compare mode, "error" makes the last selected mode's answer fail (multi_answer_end error:true),
// and "drop" cuts the connection after each answer's first chunk.
'use strict';

const http = require('http');
const crypto = require('crypto');
const zlib = require('zlib');
const path = require('path');
const { Server } = require('socket.io');

const argv = process.argv.slice(2);
const argAt = (name) => { const i = argv.indexOf(name); return i >= 0 ? argv[i + 1] : undefined; };
const PORT = Number(argAt('--port') || process.env.PORT || 8787);

const INVITE_CODES = new Set(['AYW-INVITE-2026', 'AYW-TEST-CODE']);
const REDEEM_CODES = { 'BONUS-100-A': 100, 'BONUS-100-B': 100, 'BONUS-100-C': 100 };
const BIND_CODES = { 'PLUS-2026': 'plus', 'PRO-2026': 'pro' };
const TIERS = {
    basic: { text5h: 50, text7d: 300, image5h: 100, image7d: 500 },
    plus: { text5h: 200, text7d: 1500, image5h: 400, image7d: 2000 },
    pro: { text5h: 1000, text7d: 7000, image5h: 1500, image7d: 8000 },
};
const MODES = [
    { id: 'fast', name: '快速', description: '响应最快，适合日常问答', interface: 'gemini', model: 'gemini-3.1-flash-lite', enabled: true, order: 1 },
    { id: 'balanced', name: '均衡', description: '速度与质量兼顾', interface: 'openai', model: 'gpt-5.6-luna', enabled: true, order: 2 },
    { id: 'ultimate', name: '极致', description: '最强推理，适合复杂任务', interface: 'openai', model: 'gpt-5.6-terra', enabled: true, order: 3 },
    { id: 'privacy', name: '隐私', description: '本地模型，数据不出服务器', interface: 'local', model: 'ayw-local-lite', enabled: true, order: 4 },
];
const IMAGE_PRICES = { gemini: 10, gpt: 40 };
const MAX_UPLOAD = 20 * 1024 * 1024;
const H5 = 5 * 3600 * 1000;
const D7 = 7 * 24 * 3600 * 1000;

// ── In-memory state ──
const users = new Map();      // name -> user
const sessions = new Map();   // session token -> name
const pending = new Map();    // pending-login token -> { name, code, at }
const uploads = new Map();    // file name -> { bytes, type }
const generations = new Map(); // generation id -> { id, user, credits, status, at, acked }
const failedOnce = new Set(); // "user\nmessage" already failed by the "flaky" trigger
let nextConversationId = 1;
let nextUploadId = 1;

const token = () => crypto.randomBytes(18).toString('hex');
const now = () => Date.now();
const iso = (t) => new Date(t).toISOString();

// ── Update package: fixed zip-like bytes built at start ──
const APK = (() => {
    const parts = [Buffer.from('PK\x03\x04', 'latin1')];
    let seed = Buffer.from('ayw-chat-native-1.2.0');
    for (let i = 0; i < 128; i++) { seed = crypto.createHash('sha256').update(seed).digest(); parts.push(seed); }
    return Buffer.concat(parts); // 4100 bytes
})();
const APK_SHA = crypto.createHash('sha256').update(APK).digest('hex');
const update = { corrupt: argv.includes('--corrupt-apk') || process.env.CORRUPT_APK === '1', versionCode: 9 };

// ── PNG (solid colour with a soft diagonal band) via zlib + CRC ──
const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
    let c = n;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    return c >>> 0;
});
function crc32(buf) {
    let c = 0xffffffff;
    for (const b of buf) c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
    return (c ^ 0xffffffff) >>> 0;
}
function pngChunk(type, data) {
    const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
    const td = Buffer.concat([Buffer.from(type, 'ascii'), data]);
    const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(td));
    return Buffer.concat([len, td, crc]);
}
function makePng(seedText, size = 64) {
    const h = crypto.createHash('sha256').update(seedText).digest();
    const raw = Buffer.alloc((size * 3 + 1) * size);
    for (let y = 0; y < size; y++) {
        const row = y * (size * 3 + 1);
        raw[row] = 0; // filter: none
        for (let x = 0; x < size; x++) {
            const shade = Math.abs(x - y) < size / 8 ? 40 : 0;
            for (let c = 0; c < 3; c++) raw[row + 1 + x * 3 + c] = Math.min(255, h[c] + shade);
        }
    }
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4);
    ihdr[8] = 8; ihdr[9] = 2; // 8-bit RGB
    return Buffer.concat([
        Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
        pngChunk('IHDR', ihdr), pngChunk('IDAT', zlib.deflateSync(raw)), pngChunk('IEND', Buffer.alloc(0)),
    ]);
}

// ── Helpers ──
function parseCookies(header) {
    const out = {};
    (header || '').split(';').forEach((p) => {
        const i = p.indexOf('=');
        if (i > 0) out[p.slice(0, i).trim()] = p.slice(i + 1).trim();
    });
    return out;
}
const userOfCookie = (header) => {
    const name = sessions.get(parseCookies(header).session);
    return name ? users.get(name) : null;
};
function send(res, status, body, headers = {}) {
    const isBuf = Buffer.isBuffer(body);
    const data = isBuf ? body : typeof body === 'string' ? body : JSON.stringify(body);
    const type = isBuf ? 'application/octet-stream' : typeof body === 'string' ? 'text/html; charset=utf-8' : 'application/json; charset=utf-8';
    res.writeHead(status, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(data), ...headers });
    res.end(data);
}
const redirect = (res, to, cookies = []) => { res.writeHead(302, { Location: to, 'Set-Cookie': cookies, 'Content-Length': 0 }); res.end(); };
const esc = (s) => String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
const page = (title, inner) => `<!doctype html><html><head><meta charset="utf-8"><title>${title}</title></head><body>${inner}</body></html>`;
const loginPage = (err) => page('登录', `${err ? `<div class="error-message">${esc(err)}</div>` : ''}
<form method="post" action="/login"><input name="username"><input type="password" name="password"><input type="checkbox" name="agree_terms"><button>登录</button></form>`);
const codePage = (err) => page('登录验证', `${err ? `<div class="error-message">${esc(err)}</div>` : ''}
<form method="post" action="/login"><input type="hidden" name="step" value="totp"><input name="code" maxlength="6"><button>验证</button></form>`);
const registerPage = (err) => page('注册', `${err ? `<div class="alert alert-error">${esc(err)}</div>` : ''}
<form method="post" action="/register"><input name="username"><input type="password" name="password"><input name="invite_code"><input name="email"><input name="phone"><button>注册</button></form>`);

function readBody(req, limit) {
    return new Promise((resolve, reject) => {
        const chunks = []; let size = 0; let over = false;
        req.on('data', (c) => { size += c.length; if (size > limit) over = true; else chunks.push(c); });
        req.on('end', () => resolve(over ? null : Buffer.concat(chunks)));
        req.on('error', reject);
    });
}
const parseForm = (buf) => Object.fromEntries(new URLSearchParams(buf.toString('utf8')));
function parseJson(buf) { try { return JSON.parse(buf.toString('utf8') || '{}'); } catch { return null; } }

function parseMultipartFile(buf, contentType) {
    const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(contentType || '');
    if (!m) return null;
    const delim = Buffer.from('--' + (m[1] || m[2]).trim());
    let pos = buf.indexOf(delim);
    while (pos >= 0) {
        const start = pos + delim.length + 2; // skip CRLF
        const next = buf.indexOf(delim, start);
        if (next < 0) break;
        const headEnd = buf.indexOf('\r\n\r\n', start);
        if (headEnd > 0 && headEnd < next) {
            const head = buf.slice(start, headEnd).toString('utf8');
            if (/name="file"/i.test(head)) {
                const filename = (/filename="([^"]*)"/i.exec(head) || [])[1] || 'file';
                const type = (/content-type:\s*([^\r\n]+)/i.exec(head) || [])[1] || '';
                return { filename, type: type.trim(), bytes: buf.slice(headEnd + 4, next - 2) };
            }
        }
        pos = next;
    }
    return null;
}

const MIME = { png: 'image/png', jpg: 'image/jpeg', jpeg: 'image/jpeg', gif: 'image/gif', webp: 'image/webp', pdf: 'application/pdf', txt: 'text/plain; charset=utf-8', md: 'text/markdown; charset=utf-8', json: 'application/json' };
const extOf = (name) => (path.extname(name).slice(1) || '').toLowerCase().replace(/[^a-z0-9]/g, '');

function storeFile(bytes, ext, type) {
    const name = `${crypto.randomBytes(8).toString('hex')}${ext ? '.' + ext : ''}`;
    uploads.set(name, { bytes, type: type || MIME[ext] || 'application/octet-stream' });
    return name;
}

function newUser(name, password, email, phone) {
    return {
        name, password, email, phone, tier: 'basic', bonusCredits: 0, usedCodes: new Set(),
        textSends: [], rag: false, search: { enabled: false, engine: 'google', results_count: 5, auto_enabled: true },
        conversations: new Map(),
    };
}

function quotaOf(user) {
    const t = now(); const lim = TIERS[user.tier] || TIERS.basic;
    const within = (ms, at) => t - at <= ms;
    const sent5 = user.textSends.filter((at) => within(H5, at)).length;
    const sent7 = user.textSends.filter((at) => within(D7, at)).length;
    const gens = [...generations.values()].filter((g) => g.user === user.name);
    const sum = (list) => list.reduce((a, g) => a + g.credits, 0);
    const settled = gens.filter((g) => g.status === 'settled');
    const used5 = sum(settled.filter((g) => within(H5, g.at)));
    const used7 = sum(settled.filter((g) => within(D7, g.at)));
    const reserved = sum(gens.filter((g) => g.status === 'pending'));
    const i5 = lim.image5h + user.bonusCredits; const i7 = lim.image7d + user.bonusCredits;
    return {
        text: { unit: 'messages', used_5h: sent5, limit_5h: lim.text5h, remaining_5h: Math.max(0, lim.text5h - sent5), used_7d: sent7, limit_7d: lim.text7d, remaining_7d: Math.max(0, lim.text7d - sent7) },
        image: { unit: 'credits', used_5h: used5, limit_5h: i5, remaining_5h: Math.max(0, i5 - used5 - reserved), used_7d: used7, limit_7d: i7, remaining_7d: Math.max(0, i7 - used7 - reserved), reserved },
        tier: user.tier,
    };
}

function summaryOf(c) {
    return { id: c.id, name: c.title, created_at: iso(c.createdAt), project_id: c.projectId ?? null, updated_at: iso(c.updatedAt) };
}

// ── HTTP routes ──
async function handle(req, res) {
    const url = new URL(req.url, 'http://127.0.0.1');
    const p = url.pathname;
    const method = req.method;
    const cookies = parseCookies(req.headers.cookie);

    if (method === 'GET' && p === '/') return send(res, 200, page('AYW Chat', '<h1>AYW Chat</h1>'));
    if (method === 'GET' && p === '/login') return send(res, 200, loginPage());
    if (method === 'GET' && p === '/register') return send(res, 200, registerPage());

    if (method === 'POST' && p === '/register') {
        const f = parseForm(await readBody(req, 1 << 20) || Buffer.alloc(0));
        const name = (f.username || '').trim(); const invite = (f.invite_code || '').trim();
        let err = null;
        if (!name || !f.password) err = '用户名和密码不能为空';
        else if (users.has(name)) err = '用户名已存在';
        else if (!invite) err = '请填写邀请码';
        else if (!INVITE_CODES.has(invite)) err = '邀请码无效';
        if (err) return send(res, 200, registerPage(err));
        users.set(name, newUser(name, f.password, (f.email || '').trim() || null, (f.phone || '').trim() || null));
        return redirect(res, '/login');
    }

    if (method === 'POST' && p === '/login') {
        const f = parseForm(await readBody(req, 1 << 20) || Buffer.alloc(0));
        if (f.step === 'totp') {
            const key = cookies.login_pending || cookies.session;
            const pend = pending.get(key);
            if (!pend || now() - pend.at > 5 * 60 * 1000) {
                pending.delete(key);
                return send(res, 200, loginPage('验证已超时，请重新登录'));
            }
            if ((f.code || '').trim() !== pend.code) return send(res, 200, codePage('验证码错误，请重试'));
            pending.delete(key);
            const s = token(); sessions.set(s, pend.name);
            return redirect(res, '/', [`session=${s}; Path=/; HttpOnly`, 'login_pending=; Path=/; Max-Age=0']);
        }
        const user = users.get((f.username || '').trim());
        if (!user || user.password !== f.password) return send(res, 200, loginPage('用户名或密码错误'));
        if (user.email) {
            const key = token(); const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
            pending.set(key, { name: user.name, code, at: now() });
            console.log(`LOGIN CODE ${user.name} ${code}`);
            // The pending token also rides in `session`, the only cookie the app keeps before login;
            // it is not a valid session for the API or the socket.
            return send(res, 200, codePage(), { 'Set-Cookie': [`login_pending=${key}; Path=/; HttpOnly`, `session=${key}; Path=/; HttpOnly`] });
        }
        const s = token(); sessions.set(s, user.name);
        return redirect(res, '/', [`session=${s}; Path=/; HttpOnly`]);
    }

    if (method === 'GET' && p.startsWith('/uploads/')) {
        const f = uploads.get(decodeURIComponent(p.slice('/uploads/'.length)));
        if (!f) return send(res, 404, { success: false, message: '文件不存在' });
        return send(res, 200, f.bytes, { 'Content-Type': f.type });
    }

    if (method === 'GET' && p === '/android/latest.json') {
        return send(res, 200, {
            versionCode: update.versionCode, versionName: '1.2.0', packageName: 'com.privodor.chatnative', minSdk: 26,
            sizeBytes: APK.length, sha256: APK_SHA, downloadUrl: `/download/apk?sha256=${APK_SHA}`,
            releaseNotes: ['新增多模式对比回答', '图片生成支持参考图', '修复若干已知问题'],
        });
    }
    if (method === 'GET' && p === '/download/apk') {
        const bytes = Buffer.from(APK);
        if (update.corrupt) bytes[bytes.length - 1] ^= 0xff;
        return send(res, 200, bytes, { 'Content-Type': 'application/vnd.android.package-archive' });
    }
    if (method === 'POST' && p === '/__stub/update') {
        const b = parseJson(await readBody(req, 1 << 16) || Buffer.alloc(0)) || {};
        if (typeof b.corrupt === 'boolean') update.corrupt = b.corrupt;
        if (Number.isInteger(b.versionCode) && b.versionCode > 0) update.versionCode = b.versionCode;
        return send(res, 200, { success: true, corrupt: update.corrupt, versionCode: update.versionCode });
    }
    if (method === 'POST' && p === '/__stub/expire_sessions') {
        const b = parseJson(await readBody(req, 1 << 16) || Buffer.alloc(0)) || {};
        for (const [s, n] of sessions) if (n === b.username) sessions.delete(s);
        return send(res, 200, { success: true });
    }

    if (!p.startsWith('/api/')) return send(res, 404, { success: false, message: '未找到' });

    const user = userOfCookie(req.headers.cookie);
    if (!user) {
        if (method === 'GET' && p === '/api/history') return send(res, 200, { success: true, histories: [], is_guest: true });
        return send(res, 401, { success: false, message: '未登录或会话已过期' });
    }

    if (method === 'POST' && p === '/api/upload') {
        const buf = await readBody(req, MAX_UPLOAD + 64 * 1024);
        const file = buf && parseMultipartFile(buf, req.headers['content-type']);
        if (!buf || (file && file.bytes.length > MAX_UPLOAD)) return send(res, 413, { success: false, message: '文件过大，单个文件不能超过 20MB' });
        if (!file) return send(res, 400, { success: false, message: '未收到文件' });
        const ext = extOf(file.filename);
        const isImage = file.type.startsWith('image/') || ['png', 'jpg', 'jpeg', 'gif', 'webp'].includes(ext);
        const name = storeFile(file.bytes, ext, file.type.startsWith('image/') ? file.type : null);
        return send(res, 200, { success: true, file_path: `/uploads/${name}`, upload_id: nextUploadId++, file_type: isImage ? 'image' : 'document' });
    }

    const body = method === 'POST' ? parseJson(await readBody(req, 8 << 20) || Buffer.alloc(0)) : null;
    if (method === 'POST' && body === null) return send(res, 400, { success: false, message: '请求格式错误' });

    if (method === 'GET' && p === '/api/modes') return send(res, 200, { success: true, modes: MODES, default_mode: 'fast' });
    if (method === 'GET' && p === '/api/models') return send(res, 200, { success: true, models: MODES.map((m) => m.model), default_model: MODES[0].model });
    if (method === 'GET' && p === '/api/rag_status') return send(res, 200, { success: true, enabled: user.rag });
    if (method === 'POST' && p === '/api/rag') {
        user.rag = body.enabled === true;
        return send(res, 200, { success: true, enabled: user.rag });
    }
    if (method === 'POST' && p === '/api/search_settings') {
        const s = user.search;
        if (typeof body.enabled === 'boolean') s.enabled = body.enabled;
        if (typeof body.engine === 'string' && body.engine) s.engine = body.engine;
        if (Number.isInteger(body.results_count)) s.results_count = Math.max(1, Math.min(20, body.results_count));
        if (typeof body.auto_enabled === 'boolean') s.auto_enabled = body.auto_enabled;
        return send(res, 200, { success: true, message: '搜索设置已保存', settings: { ...s } });
    }

    if (method === 'GET' && p === '/api/history') {
        const list = [...user.conversations.values()].sort((a, b) => b.updatedAt - a.updatedAt || b.id - a.id);
        return send(res, 200, { success: true, histories: list.map(summaryOf) });
    }
    if (method === 'POST' && p === '/api/conversation') {
        if (!Array.isArray(body.messages)) return send(res, 400, { success: false, message: '缺少消息' });
        const t = now();
        let conv;
        if (body.id != null) {
            conv = user.conversations.get(Number(body.id));
            if (!conv) return send(res, 404, { success: false, message: '对话不存在' });
        } else {
            conv = { id: nextConversationId++, createdAt: t, title: null, projectId: body.project_id ?? null };
            user.conversations.set(conv.id, conv);
        }
        conv.messages = body.messages.map((m, i) => ({ ...m, message_index: i, created_at: m.created_at || iso(t) }));
        conv.model = body.model ?? conv.model ?? null;
        conv.updatedAt = t;
        const firstUser = body.messages.find((m) => m && m.role === 'user' && (m.content || '').trim());
        const derived = firstUser ? firstUser.content.trim().replace(/\s+/g, ' ').slice(0, 30) : '新对话';
        conv.title = (body.name || '').trim() || conv.title || derived;
        return send(res, 200, { success: true, id: conv.id, title: conv.title, message: '对话已保存' });
    }
    const convMatch = /^\/api\/conversation\/(\d+)$/.exec(p);
    if (convMatch) {
        const conv = user.conversations.get(Number(convMatch[1]));
        if (!conv) return send(res, 404, { success: false, message: '对话不存在' });
        if (method === 'DELETE') {
            user.conversations.delete(conv.id);
            return send(res, 200, { success: true, message: '对话已删除' });
        }
        if (method === 'GET') {
            // offset counts back from the newest message; the page is returned oldest first.
            const total = conv.messages.length;
            const offset = Math.max(0, parseInt(url.searchParams.get('offset') || '0', 10) || 0);
            const limit = url.searchParams.has('limit') ? Math.max(0, parseInt(url.searchParams.get('limit'), 10) || 0) : total;
            const end = Math.max(0, total - offset);
            const start = Math.max(0, end - limit);
            return send(res, 200, {
                success: true,
                conversation: { id: conv.id, title: conv.title, model: conv.model, project_id: conv.projectId, messages: conv.messages.slice(start, end), has_more_messages: start > 0 },
            });
        }
    }

    if (method === 'GET' && p === '/api/user/quota') return send(res, 200, { success: true, quota: quotaOf(user) });
    if (method === 'POST' && p === '/api/user/redeem_incentive') {
        const code = String(body.code || '').trim().toUpperCase();
        if (!(code in REDEEM_CODES) || user.usedCodes.has(code)) return send(res, 400, { success: false, message: '兑换码无效或已使用' });
        user.usedCodes.add(code);
        user.bonusCredits += REDEEM_CODES[code];
        return send(res, 200, { success: true, message: `兑换成功，图片额度增加 ${REDEEM_CODES[code]} 积分`, code });
    }
    if (method === 'POST' && p === '/api/user/bind_invite') {
        const code = String(body.code || '').trim().toUpperCase();
        if (!(code in BIND_CODES) || user.usedCodes.has(code)) return send(res, 400, { success: false, message: '邀请码无效或已使用' });
        user.usedCodes.add(code);
        user.tier = BIND_CODES[code];
        return send(res, 200, { success: true, message: `绑定成功，当前等级：${user.tier}`, code, tier: user.tier });
    }

    if (method === 'GET' && p === '/api/image/pricing') {
        return send(res, 200, {
            success: true, unit: '积分', version: 'stub-1', auto_resolution: '1k', resolutions: ['1k', '2k'], max_image_count: 2, resolution_selectable: false,
            engines: {
                gemini: { tier: 'fast', label: '快速', description: '出图快，适合草图与日常配图' },
                gpt: { tier: 'quality', label: '精细', description: '细节更好，耗时更长' },
            },
            prices: {
                gemini: { auto: IMAGE_PRICES.gemini, '1k': IMAGE_PRICES.gemini, '2k': IMAGE_PRICES.gemini * 2 },
                gpt: { auto: IMAGE_PRICES.gpt, '1k': IMAGE_PRICES.gpt, '2k': IMAGE_PRICES.gpt * 2 },
            },
        });
    }
    const ackMatch = /^\/api\/image\/generations\/([^/]+)\/ack$/.exec(p);
    if (method === 'POST' && ackMatch) {
        const g = generations.get(decodeURIComponent(ackMatch[1]));
        if (!g || g.user !== user.name) return send(res, 404, { success: false, message: '生成记录不存在' });
        if (g.status !== 'settled') return send(res, 409, { success: false, message: '生成尚未完成' });
        g.acked = true;
        return send(res, 200, { success: true, message: '已确认' });
    }

    return send(res, 404, { success: false, message: '接口不存在' });
}

// ── Replies computed from the request ──
const has = (text, word) => new RegExp(`\\b${word}\\b`, 'i').test(text || '');
const modeOf = (id, model) => MODES.find((m) => m.id === id) || MODES.find((m) => m.model === model) || MODES[0];
const baseName = (s) => String(s || '').split('/').pop();

function attachmentNames(req) {
    const names = (req.attachments || []).map((a) => a && a.name).filter(Boolean);
    return names.length ? names : [...(req.documents || []), ...(req.reference_images || [])].map(baseName).filter(Boolean);
}

function composeReply(req, mode) {
    const sent = Array.isArray(req.history) ? req.history : [];
    // The client's history already ends with the message being answered.
    const history = sent.length && sent[sent.length - 1] && sent[sent.length - 1].role === 'user' ? sent.slice(0, -1) : sent;
    const turns = history.filter((m) => m && m.role === 'user').length;
    const message = String(req.message || '');
    const lines = [
        `你说：「${message.trim() || '（空消息）'}」`,
        '',
        `这是本对话的第 ${turns + 1} 轮提问，此前共有 ${history.length} 条消息。`,
        `当前模式：${mode.name}（${mode.model}）。`,
    ];
    const files = attachmentNames(req);
    if (files.length) lines.push(`收到附件：${files.join('、')}。`);
    const lastAssistant = [...history].reverse().find((m) => m && m.role === 'assistant' && m.content);
    if (lastAssistant) lines.push(`上一条回答的开头是：「${String(lastAssistant.content).slice(0, 20)}」。`);
    if (has(message, 'long')) for (let i = 1; i <= 40; i++) lines.push(`第 ${i} 段：这是一段较长回答的内容，用于测试停止生成。`);
    const body = lines.join('\n');
    const think = ['balanced', 'ultimate'].includes(mode.id)
        ? `<think>用户的消息有 ${[...message].length} 个字符，历史 ${history.length} 条，先复述再说明上下文。</think>`
        : '';
    return { think, body };
}

function chunksOf(text, long) {
    if (long) return text.split(/(?<=\n)/);
    const out = [];
    const chars = [...text];
    for (let i = 0; i < chars.length; i += 12) out.push(chars.slice(i, i + 12).join(''));
    return out;
}

// ── Socket.io ──
const server = http.createServer((req, res) => {
    handle(req, res).catch((e) => { console.error(e); if (!res.headersSent) send(res, 500, { success: false, message: '服务器错误' }); });
});
const io = new Server(server, { maxHttpBufferSize: 8e6 });

io.use((socket, next) => {
    const user = userOfCookie(socket.handshake.headers.cookie);
    if (!user) return next(new Error('unauthorized'));
    socket.data.name = user.name;
    next();
});

io.on('connection', (socket) => {
    const running = new Map(); // request_id -> { stop() }
    // The user behind this socket while its session still exists; otherwise tells the client and hangs up.
    const userNow = (requestId) => {
        if (sessions.has(parseCookies(socket.handshake.headers.cookie).session)) return users.get(socket.data.name);
        socket.emit('error', { request_id: requestId, message: '登录已过期，请重新登录' });
        socket.disconnect(true);
        return null;
    };

    function run(requestId, steps, onCancel) {
        // steps: list of [delayMs, fn]; runs them in order unless cancelled.
        let timer = null; let i = 0; let stopped = false;
        const next = () => {
            if (stopped || i >= steps.length) { running.delete(requestId); return; }
            const [delay, fn] = steps[i++];
            timer = setTimeout(() => { if (!stopped) { fn(); next(); } }, delay);
        };
        running.set(requestId, { stop: (emitCancel) => { stopped = true; clearTimeout(timer); running.delete(requestId); if (emitCancel) onCancel(); } });
        next();
    }

    // "drop" cuts the connection like a lost network, so the client reconnects by itself
    // (after socket.disconnect() it would not).
    const cut = () => { const ws = socket.conn.transport.socket; if (ws && ws.terminate) ws.terminate(); else socket.conn.close(true); };
    socket.on('chat_stream', (req) => {
        const requestId = req && String(req.request_id || '');
        const user = requestId && userNow(requestId);
        if (!user || running.has(requestId)) return;
        const message = String(req.message || '');
        const mode = modeOf(req.mode, req.model);
        const steps = [[0, () => {
            socket.emit('stream_reset', { request_id: requestId });
            socket.emit('chat_status', { request_id: requestId, text: '正在思考…' });
        }]];
        let full = '';
        const cancelledEnd = () => socket.emit('stream_end', { request_id: requestId, full_response: full, cancelled: true, retryable: false });

        if (req.intent === 'image_generation' || req.intent === 'image_edit') {
            const engine = req.image_engine === 'gpt' ? 'gpt' : 'gemini';
            const credits = IMAGE_PRICES[engine];
            const q = quotaOf(user).image;
            if (Math.min(q.remaining_5h, q.remaining_7d) < credits) {
                steps.push([80, () => socket.emit('error', { request_id: requestId, message: '图片额度不足，请兑换额度或稍后再试' })]);
                return run(requestId, steps, cancelledEnd);
            }
            const gen = { id: `gen_${token().slice(0, 16)}`, user: user.name, credits, status: 'pending', at: now(), acked: false };
            generations.set(gen.id, gen);
            const refs = (req.reference_images || []).map(baseName);
            steps.push([80, () => socket.emit('image_billing', { request_id: requestId, generation_id: gen.id, credits, resolution: '1k' })]);
            steps.push([300, () => {
                const name = storeFile(makePng(`${engine}\n${message}\n${refs.join('\n')}`), 'png', 'image/png');
                gen.status = 'settled'; gen.at = now();
                const alt = message.replace(/[\[\]\s]+/g, ' ').trim() || 'image';
                full = `${refs.length ? `已参考 ${refs.length} 张图片完成编辑：` : '已生成图片：'}\n\n![${alt}](/uploads/${name})`;
                socket.emit('chat_response', { request_id: requestId, chunk: full });
            }]);
            steps.push([50, () => socket.emit('stream_end', {
                request_id: requestId, full_response: full, cancelled: false, retryable: false,
                billing: { generation_id: gen.id, credits_charged: credits, credits_reserved: 0, images: 1 },
            })]);
            return run(requestId, steps, () => {
                if (gen.status === 'pending') gen.status = 'cancelled';
                cancelledEnd();
            });
        }

        const flakyKey = `${user.name}\n${message}`;
        const flakyFails = has(message, 'flaky') && !failedOnce.has(flakyKey);
        if (has(message, 'error') || flakyFails) {
            if (flakyFails) failedOnce.add(flakyKey);
            steps.push([150, () => socket.emit('error', { request_id: requestId, message: '模型服务暂时不可用' })]);
            return run(requestId, steps, cancelledEnd);
        }

        user.textSends.push(now());
        const { think, body } = composeReply(req, mode);
        const long = has(message, 'long');
        const truncated = has(message, 'truncated');
        let parts = [...(think ? [think] : []), ...chunksOf(body, long)];
        const drop = has(message, 'drop');
        if (truncated) parts = parts.slice(0, Math.ceil(parts.length / 2));
        if (drop) parts = parts.slice(0, 3);
        parts.forEach((chunk, i) => steps.push([long ? 150 : 30 + (i % 4) * 10, () => {
            full += chunk;
            socket.emit('chat_response', { request_id: requestId, chunk });
        }]));
        steps.push([30, drop ? cut
            : () => socket.emit('stream_end', { request_id: requestId, full_response: full, cancelled: false, retryable: truncated })]);
        run(requestId, steps, cancelledEnd);
    });

    socket.on('multi_answer_stream', (req) => {
        const requestId = req && String(req.request_id || '');
        const user = requestId && userNow(requestId);
        if (!user || running.has(requestId)) return;
        const ids = [...new Set(Array.isArray(req.multi_modes) ? req.multi_modes : [])];
        const modes = ids.map((id) => MODES.find((m) => m.id === id)).filter(Boolean);
        if (modes.length < 2 || modes.length > 4 || modes.length !== ids.length) {
            socket.emit('error', { request_id: requestId, message: '对比模式需要选择 2 到 4 个可用模式' });
            return;
        }
        user.textSends.push(now());
        const failLast = has(req.message, 'error');
        const answers = modes.map((mode, k) => {
            const failed = failLast && k === modes.length - 1;
            return { mode, failed, parts: failed ? [] : chunksOf(composeReply(req, mode).body, false), text: failed ? '模型服务暂时不可用' : '' };
        });
        const steps = [
            [0, () => socket.emit('chat_status', { request_id: requestId, text: '正在思考…' })],
            [30, () => socket.emit('multi_answer_start', { request_id: requestId, answers: modes.map((m) => ({ answer_id: m.id, label: m.name, model: m.model })) })],
        ];
        const drop = has(req.message, 'drop');
        const longest = drop ? 0 : Math.max(...answers.map((a) => a.parts.length));
        for (let i = 0; i <= longest; i++) {
            for (const a of answers) {
                if (i < a.parts.length) {
                    steps.push([i % 2 ? 20 : 40, () => {
                        a.text += a.parts[i];
                        socket.emit('multi_answer_chunk', { request_id: requestId, answer_id: a.mode.id, chunk: a.parts[i] });
                    }]);
                } else if (i === a.parts.length) {
                    steps.push([10, () => socket.emit('multi_answer_end', { request_id: requestId, answer_id: a.mode.id, full_response: a.text, error: a.failed })]);
                }
            }
        }
        const combined = () => answers.map((a) => `### ${a.mode.name}\n\n${a.text}`).join('\n\n---\n\n');
        steps.push([20, drop ? cut : () => socket.emit('multi_answer_done', { request_id: requestId, full_response: combined() })]);
        run(requestId, steps, () => socket.emit('stream_end', { request_id: requestId, full_response: combined(), cancelled: true, retryable: false }));
    });

    socket.on('cancel_stream', (req) => {
        const r = running.get(req && String(req.request_id || ''));
        if (r) r.stop(true);
    });

    socket.on('disconnect', () => { for (const r of [...running.values()]) r.stop(false); });
});

server.listen(PORT, '127.0.0.1', () => {
    console.log(`AYW stub listening on http://127.0.0.1:${server.address().port}`);
});
