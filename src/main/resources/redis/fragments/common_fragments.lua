-- Shared by every script. ARGV[1] is the legacy key format flag, ARGV[2] the lock owner id.
-- A script answers { log buffer, result code, optional value or list of values }; the log
-- buffer holds the debug, info, warn and error messages, in this order.
local log_buffer = { {}, {}, {}, {} }

local function log_debug(message)
    table.insert(log_buffer[1], message)
end

local function log_warn(message)
    table.insert(log_buffer[3], message)
end

local function respond(code, values)
    if values == nil then
        return { log_buffer, code }
    end
    return { log_buffer, code, values }
end

local lock_owner = ARGV[2]

local function now_millis()
    local time = redis.call('TIME')
    return tonumber(time[1]) * 1000 + math.floor(tonumber(time[2]) / 1000)
end

-- The lock of a key is a hash beside it: lock_id, owner, created (epoch ms), lifetime (ms).
local function lock_key_of(key)
    return key .. ':lock'
end

-- Per lock owner, a hash from lock key to the lock's creation time (epoch ms).
local function lock_owner_key(owner)
    return 'lock-owner:' .. owner
end

-- A stored entry is a hash: value, deadline (epoch ms or -1), idle (ms or -1) and optionally
-- associated (JSON array of the keys locked together with it). It expires at the deadline or
-- after the idle time, whichever comes first.
local function apply_expiry(key, deadline, idle)
    local expire_at = deadline
    if idle >= 0 then
        local idle_end = now_millis() + idle
        if expire_at < 0 or idle_end < expire_at then
            expire_at = idle_end
        end
    end
    if expire_at >= 0 then
        redis.call('PEXPIREAT', key, expire_at)
    else
        redis.call('PERSIST', key)
    end
end

-- The stored value, or nil; a read that is not read-only restarts the idle time.
local function read_value(key, touch)
    local data = redis.call('HMGET', key, 'value', 'deadline', 'idle')
    if not data[1] then
        return nil
    end
    if touch then
        apply_expiry(key, tonumber(data[2]), tonumber(data[3]))
    end
    return data[1]
end

-- Writes the value with a lifetime and idle timeout in ms (-1: none); associated is a JSON array
-- of keys or nil.
local function write_value(key, value, lifetime, idle, associated)
    local deadline = -1
    if lifetime >= 0 then
        deadline = now_millis() + lifetime
    end
    redis.call('DEL', key)
    redis.call('HSET', key, 'value', value, 'deadline', deadline, 'idle', idle)
    if associated ~= nil and associated ~= '[]' then
        redis.call('HSET', key, 'associated', associated)
    end
    apply_expiry(key, deadline, idle)
end
