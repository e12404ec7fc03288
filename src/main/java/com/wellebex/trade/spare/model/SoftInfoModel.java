package com.wellebex.trade.spare.model;

/** An app of the software list: name, company, download URL and icon. */
public class SoftInfoModel {
    public String name;
    public String company;
    public String url;
    public int icon;

    public void a(String name) {
        this.name = name;
    }

    public void b(String company) {
        this.company = company;
    }

    public void c(String url) {
        this.url = url;
    }

    public void a(int icon) {
        this.icon = icon;
    }

    public String d() {
        return url;
    }
}
