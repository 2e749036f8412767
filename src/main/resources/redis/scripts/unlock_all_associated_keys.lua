-- KEYS[1]: key; ARGV[3]: lock id. Releases the lock of the key and those locks of its associated
-- keys that are held with the same lock id.
local key = KEYS[1]
local lock_id = ARGV[3]

local state = lock_state(key, lock_id)
if state == 'other' then
    return respond('locked_by_other')
end
if state == 'free' then
    log_debug('Key to unlock is not locked')
    return respond('lock_not_owned')
end
release_owned(associated_keys(key), lock_id)
release_lock(key)
return respond('ok')
