package app.items;

/**
 * The app's user: a guest (empty id) until a login or a saved session replaces it.
 */
public class User {

    private String id, name, email, phone, loginType, authId;

    public User(String id, String name, String email, String phone, String loginType, String authId) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.loginType = loginType;
        this.authId = authId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getAuthId() {
        return authId;
    }
}
