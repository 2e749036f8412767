-- The names of all lock keys.
local lock_keys = {}
local cursor = '0'
repeat
    local page = redis.call('SCAN', cursor, 'MATCH', '*:lock', 'COUNT', 1000)
    cursor = page[1]
    for _, lock_key in ipairs(page[2]) do
        table.insert(lock_keys, lock_key)
    end
until cursor == '0'
return respond('ok', lock_keys)
