select id from t_usercontact where f_user_id = {id}
