package callara.client.android.library.bean;

public class NoteBean {
    public String nickName;
}
