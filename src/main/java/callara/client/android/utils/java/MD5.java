package callara.client.android.utils.java;

public class MD5 {
}
