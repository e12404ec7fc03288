package com.wellebex.trade.spare.model;

/** An app of the software list: name, company, download URL and icon. */
public class SoftInfoModel {
    public String name;
    public String company;
    public String url;
    public int icon;

    public void setName(String name) {
        this.name = name;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }
}
