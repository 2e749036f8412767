-- Renews every lock held by the lock owner (ARGV[2]) for its lifetime; entries of locks that are
-- gone or held by another owner are dropped from the owner's list.
local owner_key = lock_owner_key(lock_owner)
local entries = redis.call('HKEYS', owner_key)
for _, lock_key in ipairs(entries) do
    local lock = redis.call('HMGET', lock_key, 'owner', 'lifetime')
    if lock[1] == lock_owner and lock[2] then
        redis.call('PEXPIRE', lock_key, tonumber(lock[2]))
    else
        log_debug('Lock ' .. lock_key .. ' is no longer held by ' .. lock_owner)
        redis.call('HDEL', owner_key, lock_key)
    end
end
return respond('ok')
