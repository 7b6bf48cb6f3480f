package org.alrelia.akipressad;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad from the ad server's answer (keyed by target) or from a feed banner item (target 5). It
 * travels to DetailViewActivity as a Parcelable extra.
 */
public class AdItem implements Parcelable {

    /**
     * The image format, from the "extension" field. GIFs are loaded as animations, the others as
     * still images; any other extension gives no type and no image.
     */
    public enum AdType {
        JPEG, JPG, PNG, GIF
    }

    private int id;
    private int target;
    private AdType type;
    private String path;
    private String url;
    private String bgColor;
    private String closeIconPath;
    private String showedTime;
    private Integer scaleType;
    private int bannerId;
    private int bannerSize;
    private int openType;

    public AdItem() {
    }

    /**
     * The ad server names the ad "ad_id", a feed banner "id". The HD banner is used when the item
     * has one, otherwise the SD one. A missing id throws JSONException; other fields are optional.
     */
    public AdItem(int target, JSONObject obj) throws JSONException {
        this.target = target;
        id = obj.has("ad_id") ? obj.getInt("ad_id") : obj.getInt("id");
        type = getAdType(obj.optString("extension"));
        path = !obj.optString("banner_hd").isEmpty() ? obj.optString("banner_hd") : obj.optString("banner_sd");
        url = obj.optString("url");
        bgColor = obj.optString("bg_color");
        closeIconPath = obj.optString("close_icon");
        showedTime = obj.optString("showed_ad_time");
        scaleType = obj.has("scale_type") ? obj.optInt("scale_type") : null;
        bannerId = obj.optInt("banner_id");
        bannerSize = obj.optInt("size");
        openType = obj.optInt("open_type");
    }

    private AdItem(Parcel in) {
        id = in.readInt();
        target = in.readInt();
        int typeIndex = in.readInt();
        type = typeIndex > -1 ? AdType.values()[typeIndex] : null;
        path = in.readString();
        url = in.readString();
        bgColor = in.readString();
        closeIconPath = in.readString();
        showedTime = in.readString();
        scaleType = (Integer) in.readValue(Integer.class.getClassLoader());
        bannerId = in.readInt();
        bannerSize = in.readInt();
        openType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(target);
        dest.writeInt(type != null ? type.ordinal() : -1);
        dest.writeString(path);
        dest.writeString(url);
        dest.writeString(bgColor);
        dest.writeString(closeIconPath);
        dest.writeString(showedTime);
        dest.writeValue(scaleType);
        dest.writeInt(bannerId);
        dest.writeInt(bannerSize);
        dest.writeInt(openType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdItem> CREATOR = new Creator<AdItem>() {
        @Override
        public AdItem createFromParcel(Parcel in) {
            return new AdItem(in);
        }

        @Override
        public AdItem[] newArray(int size) {
            return new AdItem[size];
        }
    };

    /**
     * "jpeg", "jpg", "png" and "gif" in any case; anything else gives null.
     */
    private static AdType getAdType(String extension) {
        for (AdType adType : AdType.values()) {
            if (adType.name().equals(extension.toUpperCase(Locale.ROOT))) {
                return adType;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public AdType getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getCloseIconPath() {
        return closeIconPath;
    }

    public String getShowedTime() {
        return showedTime;
    }

    public void setShowedTime(String showedTime) {
        this.showedTime = showedTime;
    }

    /**
     * Null when the ad names no scale type; AkipressAd maps codes 1 to 7 to ImageView scale types.
     */
    public Integer getScaleType() {
        return scaleType;
    }

    public int getBannerId() {
        return bannerId;
    }

    public int getBannerSize() {
        return bannerSize;
    }

    /**
     * 1 opens the ad's url outside the app, 2 opens the feed item's detail.
     */
    public int getOpenType() {
        return openType;
    }
}
