if is_locked_by_other(key, lock_id) then
    return respond('locked_by_other')
end
-- Keys locked together with an existing entry stay associated with it.
local associated = redis.call('HGET', key, 'associated')
if not associated then
    associated = nil
end
write_value(key, value, lifetime, idle, associated)
return respond('ok', value)
