-- KEYS[1]: key; ARGV[3]: lock id. The lock itself is left as it is.
local key = KEYS[1]
local lock_id = ARGV[3]

if is_locked_by_other(key, lock_id) then
    return respond('locked_by_other')
end
local value = read_value(key, false)
if not value then
    return respond('not_found')
end
redis.call('DEL', key)
return respond('ok', value)
