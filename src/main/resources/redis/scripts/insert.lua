-- ARGV[7]: JSON array of the keys locked together with this entry
if is_locked_by_other(key, lock_id) then
    return respond('locked_by_other')
end
if redis.call('EXISTS', key) == 1 then
    return respond('already_exists')
end
write_value(key, value, lifetime, idle, ARGV[7])
return respond('ok', value)
