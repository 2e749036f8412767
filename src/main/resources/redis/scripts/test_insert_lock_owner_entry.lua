-- Lists a lock for the lock owner (ARGV[2]); ARGV[3]: lock key, ARGV[4]: creation time (epoch ms)
redis.call('HSET', lock_owner_key(lock_owner), ARGV[3], ARGV[4])
return respond('ok')
