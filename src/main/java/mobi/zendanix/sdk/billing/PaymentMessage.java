/*
 * Carries one payment's method, pay code and amount, and lets it travel inside an Intent as a
 * Parcelable; the SMS receiver reads it from the "payment_message" extra. writeToParcel and
 * CREATOR must use the same field order: method string, pay code, amount.
 */
package mobi.zendanix.sdk.billing;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 支付消息，存放计费需要的参数。
 */
public class PaymentMessage implements Parcelable {

    /**
     * Rebuilds a message by reading the fields in the order writeToParcel wrote them; the method
     * string is turned back into a PaymentMethod with PaymentMethod.valueOf.
     */
    public static final Parcelable.Creator<PaymentMessage> CREATOR = new Parcelable.Creator<PaymentMessage>() {

        @Override
        public PaymentMessage createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public PaymentMessage[] newArray(int size) {
            return createArray(size);
        }

        public PaymentMessage readFromParcel(Parcel in) {
            return new PaymentMessage(PaymentMethod.valueOf(in.readString()), in
                    .readString(), in.readDouble());
        }

        public PaymentMessage[] createArray(int size) {
            return new PaymentMessage[size];
        }
    };

    /**
     * 支付方式
     */
    private PaymentMethod paymentMethod;

    /**
     * 支付点，对应哪一个资费点
     */
    private String payCode;

    /**
     * 支付金额
     */
    private double amount;

    /**
     * 构造 PaymentMessage 实例。
     *
     * @param paymentMethod 支付方式
     * @param payCode       支付点
     * @param amount        支付金额
     */
    public PaymentMessage(PaymentMethod paymentMethod, String payCode, double amount) {
        this.paymentMethod = paymentMethod;
        this.payCode = payCode;
        this.amount = amount;
    }

    /**
     * 获取支付方式
     *
     * @return PaymentMethod
     */
    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * 获得支付点
     *
     * @return String
     */
    public String getPayCode() {
        return payCode;
    }

    /**
     * 获得支付金额
     *
     * @return double
     */
    public double getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PaymentMessage{");
        sb.append("method=").append(this.paymentMethod);
        sb.append(", payCode='").append(this.payCode).append('\'');
        sb.append(", amount=").append(this.amount);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // paymentMethod must not be null here, because its getValue is called before anything is
        // written.
        dest.writeString(paymentMethod.getValue());
        dest.writeString(payCode);
        dest.writeDouble(amount);
    }

}
