-- KEYS[1]: key; ARGV[3]: lock id
local key = KEYS[1]
local lock_id = ARGV[3]

local state = lock_state(key, lock_id)
if state == 'other' then
    return respond('locked_by_other')
end
local value = read_value(key, false)
if not value then
    if state == 'owned' then
        release_lock(key)
    end
    return respond('not_found')
end
if state ~= 'owned' then
    return respond('lock_not_owned')
end
release_owned(associated_keys(key), lock_id)
redis.call('DEL', key)
release_lock(key)
return respond('ok', value)
