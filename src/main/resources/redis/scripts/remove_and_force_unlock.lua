-- KEYS[1]: key. Removes the entry and releases its lock and the locks of its associated keys,
-- whoever holds them.
local key = KEYS[1]

for _, associated_key in ipairs(associated_keys(key)) do
    release_lock(associated_key)
end
redis.call('DEL', key)
release_lock(key)
return respond('ok')
