package yourpet.client.android.corelibrary;

public class ImageDisplayer {
}
