-- 'free', 'owned' (locked with the given lock id) or 'other' (locked with another lock id).
local function lock_state(key, lock_id)
    local holder = redis.call('HGET', lock_key_of(key), 'lock_id')
    if not holder then
        return 'free'
    end
    if holder == lock_id then
        return 'owned'
    end
    return 'other'
end

local function is_locked_by_other(key, lock_id)
    return lock_state(key, lock_id) == 'other'
end
