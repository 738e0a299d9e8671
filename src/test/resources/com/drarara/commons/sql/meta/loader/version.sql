select 'any database'
