/*
 * Holds the current-user response: code and message, with data holding the user's id, name, credit
 * code, user type and company name.
 */
package com.mellavan.omp.bean;

/**
 * 当前登录用户的应答
 */
public class UserBean {

    private String code;
    private String message;
    private DataBean data;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    /**
     * Every field is kept as a string, including caUserType, so it is compared as text.
     */
    public static class DataBean {
        private String id;
        private String username;
        private String creditCode;
        private String caUserType;
        private String companyName;

        public String getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public String getCreditCode() {
            return creditCode;
        }

        public String getCaUserType() {
            return caUserType;
        }

        public String getCompanyName() {
            return companyName;
        }
    }
}
