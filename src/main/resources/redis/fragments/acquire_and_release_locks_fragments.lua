-- Locks the key for the lock id, or renews the lock if it is already held; the creation time of a
-- held lock is kept.
local function acquire_lock(key, lock_id, lifetime)
    local lock_key = lock_key_of(key)
    local created = redis.call('HGET', lock_key, 'created') or tostring(now_millis())
    redis.call('HSET', lock_key, 'lock_id', lock_id, 'owner', lock_owner, 'created', created, 'lifetime', lifetime)
    redis.call('PEXPIRE', lock_key, lifetime)
    redis.call('HSET', lock_owner_key(lock_owner), lock_key, created)
end

local function release_lock(key)
    local lock_key = lock_key_of(key)
    local owner = redis.call('HGET', lock_key, 'owner')
    if owner then
        redis.call('HDEL', lock_owner_key(owner), lock_key)
    end
    redis.call('DEL', lock_key)
end

local function decode_keys(json)
    if json == nil or json == false or json == '' then
        return {}
    end
    return cjson.decode(json)
end

-- The keys stored as locked together with the entry at key.
local function associated_keys(key)
    return decode_keys(redis.call('HGET', key, 'associated'))
end

local function owns_all(keys, lock_id)
    for _, other_key in ipairs(keys) do
        if lock_state(other_key, lock_id) ~= 'owned' then
            return false
        end
    end
    return true
end

-- Releases those of the keys that are locked with the lock id.
local function release_owned(keys, lock_id)
    for _, other_key in ipairs(keys) do
        if lock_state(other_key, lock_id) == 'owned' then
            release_lock(other_key)
        end
    end
end
