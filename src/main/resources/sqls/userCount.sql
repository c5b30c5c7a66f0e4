#Exp
$select count(*) n from t_user where f_age >= {age}$
