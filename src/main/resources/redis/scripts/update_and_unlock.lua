-- KEYS[1]: key; ARGV[3]: value, ARGV[4]: lock id, ARGV[5]: lifetime ms, ARGV[6]: idle timeout ms,
-- ARGV[7]: JSON array of further keys, locked with the lock id, to unlock as well
local key = KEYS[1]
local lock_id = ARGV[4]
local new_additional_keys = decode_keys(ARGV[7])

local state = lock_state(key, lock_id)
if state == 'other' then
    return respond('locked_by_other')
end
if redis.call('EXISTS', key) == 0 then
    return respond('not_found')
end
if state ~= 'owned' or not owns_all(new_additional_keys, lock_id) then
    return respond('lock_not_owned')
end
local associated = associated_keys(key)
write_value(key, ARGV[3], tonumber(ARGV[5]), tonumber(ARGV[6]), nil)
release_owned(associated, lock_id)
release_owned(new_additional_keys, lock_id)
release_lock(key)
return respond('ok', ARGV[3])
