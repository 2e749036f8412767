-- KEYS[1]: key; ARGV[3]: value, ARGV[4]: lock id, ARGV[5]: lifetime ms, ARGV[6]: idle timeout ms,
-- ARGV[7]: JSON array of the additional keys, all locked with the lock id, to unlock
local key = KEYS[1]
local lock_id = ARGV[4]
local additional_keys = decode_keys(ARGV[7])

if is_locked_by_other(key, lock_id) then
    return respond('locked_by_other')
end
if redis.call('EXISTS', key) == 1 then
    return respond('already_exists')
end
if not owns_all(additional_keys, lock_id) then
    return respond('lock_not_owned')
end
write_value(key, ARGV[3], tonumber(ARGV[5]), tonumber(ARGV[6]), nil)
for _, additional_key in ipairs(additional_keys) do
    release_lock(additional_key)
end
return respond('ok', ARGV[3])
