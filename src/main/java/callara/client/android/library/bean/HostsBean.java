package callara.client.android.library.bean;

public class HostsBean {
    public String session;
    public String business;
    public String upload;
    public String staticmap;
    public String web;
    public String store;
    public String shop;
    public String device;
    public String news;
}
