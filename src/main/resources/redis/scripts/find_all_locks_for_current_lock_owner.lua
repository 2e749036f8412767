-- The locks listed for the lock owner (ARGV[2]), each as a JSON object with lock_key and
-- creation_time_milliseconds.
local entries = redis.call('HGETALL', lock_owner_key(lock_owner))
local locks = {}
for i = 1, #entries, 2 do
    table.insert(locks, cjson.encode({ lock_key = entries[i], creation_time_milliseconds = tonumber(entries[i + 1]) }))
end
return respond('ok', locks)
