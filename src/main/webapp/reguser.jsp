<%@ page contentType="text/html; charset=UTF-8" %><%
	// the code RegUser.save compares with the one typed in
	String rand = String.valueOf(100000 + new java.util.Random().nextInt(900000));
	session.setAttribute("randomnumber", rand);
%><html><head><title>Register</title></head><body>
<form method="post" action="mailmain?type=reguser">
User name: <input type="text" name="username"><br>
Password: <input type="password" name="password"><br>
Domain: <input type="text" name="domain"><br>
First name: <input type="text" name="first_name"><br>
Last name: <input type="text" name="last_name"><br>
Organization: <input type="text" name="organiztion"><br>
Department: <input type="text" name="department"><br>
Address: <input type="text" name="address"><br>
City: <input type="text" name="city"><br>
Postal code: <input type="text" name="postalcode"><br>
Telephone: <input type="text" name="telephone"><br>
State/province: <input type="text" name="state_province"><br>
Country: <input type="text" name="country"><br>
Code <b id="code"><%= rand %></b>: <input type="text" name="randomnumber"><br>
<input type="checkbox" name="agree" value="true"> I agree<br>
<input type="submit" value="Register">
</form>
</body></html>
