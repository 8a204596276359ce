package callara.client.android.library.bean;

public class MedicineCalculateBean {
    public float dosage;
}
