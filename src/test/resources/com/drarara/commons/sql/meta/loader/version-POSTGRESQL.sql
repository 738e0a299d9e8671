select 'postgresql'
