-- insert and put take the same arguments: KEYS[1] key; ARGV[3] value, ARGV[4] lock id,
-- ARGV[5] lifetime ms, ARGV[6] idle timeout ms (-1: none)
local key = KEYS[1]
local value = ARGV[3]
local lock_id = ARGV[4]
local lifetime = tonumber(ARGV[5])
local idle = tonumber(ARGV[6])
