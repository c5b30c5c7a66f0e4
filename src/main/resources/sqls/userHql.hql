select u.f_name as f_name, u.f_age as f_age from t_user u where {condition} order by u.id
