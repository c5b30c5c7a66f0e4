select id, f_name, f_phone, f_age from t_user where {condition} order by id
