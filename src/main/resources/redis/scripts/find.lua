-- KEYS[1]: key; ARGV[3]: lock id
local key = KEYS[1]
local lock_id = ARGV[3]

if is_locked_by_other(key, lock_id) then
    return respond('locked_by_other')
end
local value = read_value(key, true)
if not value then
    return respond('not_found')
end
return respond('ok', value)
