<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Login</title></head><body>
<form method="post" action="mailmain?type=login">
User: <input type="text" name="uid"><br>
Password: <input type="password" name="pwd"><br>
Domain: <input type="text" name="domain" value="root"><br>
<input type="submit" value="Login">
</form>
<a href="reguser.jsp">Register</a>
</body></html>
