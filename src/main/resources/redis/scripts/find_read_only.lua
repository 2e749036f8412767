-- KEYS[1]: key; locks are not checked and the idle time is not restarted.
local value = read_value(KEYS[1], false)
if not value then
    return respond('not_found')
end
return respond('ok', value)
