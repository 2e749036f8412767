-- KEYS[1]: key; ARGV[3]: lock id, ARGV[4]: lock lifetime ms
local key = KEYS[1]
local lock_id = ARGV[3]

if is_locked_by_other(key, lock_id) then
    return respond('locked_by_other')
end
acquire_lock(key, lock_id, tonumber(ARGV[4]))
return respond('ok')
