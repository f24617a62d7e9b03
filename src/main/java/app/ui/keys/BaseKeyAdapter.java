/*
 * RecyclerView adapter base that inflates one of two row layouts by view type. It fills each row
 * either with a server key's flag, country label, address, remark, type, ping and coin cost, or
 * with an ad banner. Both onBindViewHolder overloads route to bindItem, which casts this adapter
 * to KeyListAdapter and reads the key list, ping-state map, context and activity from it, so only
 * a KeyListAdapter instance can bind rows. Child views come from KeyViewHolder.findView, and a tap
 * on a key row goes to a KeyActionClickListener built from the adapter and that key.
 */
package app.ui.keys;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ad.a.AdBanner;
import com.manager.vp.model.AdKey;
import com.manager.vp.model.Key;
import com.vpn.sharesites.R;

import app.prefs.ConfigManager;
import app.prefs.LocaleUtils;
import app.vpn.main.AdBannerVisibility;
import app.vpn.main.KeyActionClickListener;
import app.vpn.main.KeyListAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseKeyAdapter<T> extends RecyclerView.Adapter<KeyViewHolder> {

    public List<T> items = new ArrayList<>();
    public Context context;
    public LayoutInflater inflater;

    public BaseKeyAdapter(Context context) {
        this.context = context;
        // The inflater is fetched once here and reused by every onCreateViewHolder call; a null
        // context throws NullPointerException at this point.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public KeyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // A view type of 1 inflates the key row; every other value, including 0, the value
        // RecyclerView's default getItemViewType returns, inflates the ad row. attachToRoot is
        // false because RecyclerView attaches the view itself.
        View view = inflater.inflate(viewType == 1 ? R.layout.key_item_layout : R.layout.key_item_ad_layout
                , parent, false);
        KeyViewHolder holder = new KeyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull KeyViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull KeyViewHolder holder, int position, @NonNull List<Object> payloads) {
        // With a non-empty payload list nothing is rebound, so a partial update such as
        // notifyItemChanged(pos, payload) leaves the row's views exactly as they were; only a full
        // bind refreshes them.
        if (payloads.isEmpty()) {
            bindItem(holder, position);
        }
    }

    /**
     * A key that is an AdKey takes the banner branch and any other key fills the key-row views; a
     * null holder binds nothing in either branch.
     */
    public void bindItem(KeyViewHolder holder, int position) {
        // Items, keyMap, context and activity are read from KeyListAdapter's fields, not from
        // the items field of this class.
        KeyListAdapter adapter = (KeyListAdapter) this;
        Key key = adapter.items.get(position);
        if (!(key instanceof AdKey)) {
            if (holder != null) {
                // A key absent from the map gives null and falls back to state 1, which shows the
                // ping value instead of the progress bar.
                Integer state = adapter.getKeyMap().get(key);
                // 2 means the ping is still running
                int pingState = state != null ? state.intValue() : 1;
                // Local keys hide the cloud icon; remote keys show it.
                View cloud = holder.findView(R.id.cloud);
                cloud.setVisibility(key.isLocal() ? View.GONE : View.VISIBLE);
                ImageView flag = holder.findView(R.id.country);
                Key.Isp isp = key.getIsp();
                String name = "";
                String countryCode;
                // A missing Isp or country code becomes an empty string, which reaches the default
                // case below.
                if (isp == null || (countryCode = isp.getCountryCode()) == null) {
                    countryCode = "";
                }
                // The starting flag is country_rus, and the ru and rus cases break without
                // changing it, so both keep it. Matching uses the lower-cased code: US gives
                // country_us, while an empty or unlisted code such as xx gives country_default.
                int flagRes = R.mipmap.country_rus;
                switch (countryCode.toLowerCase()) {
                    case "au":
                        flagRes = R.mipmap.country_au;
                        break;
                    case "ca":
                        flagRes = R.mipmap.country_ca;
                        break;
                    case "cn":
                        flagRes = R.mipmap.country_cn;
                        break;
                    case "de":
                        flagRes = R.mipmap.country_de;
                        break;
                    case "fr":
                        flagRes = R.mipmap.country_fr;
                        break;
                    case "gb":
                        flagRes = R.mipmap.country_gb;
                        break;
                    case "hk":
                        flagRes = R.mipmap.country_hk;
                        break;
                    case "hu":
                        flagRes = R.mipmap.country_hu;
                        break;
                    case "in":
                        flagRes = R.mipmap.country_in;
                        break;
                    case "jp":
                        flagRes = R.mipmap.country_jp;
                        break;
                    case "kr":
                        flagRes = R.mipmap.country_kr;
                        break;
                    case "nl":
                        flagRes = R.mipmap.country_nl;
                        break;
                    case "pl":
                        flagRes = R.mipmap.country_pl;
                        break;
                    case "ru":
                        break;
                    case "sg":
                        flagRes = R.mipmap.country_sg;
                        break;
                    case "us":
                        flagRes = R.mipmap.country_us;
                        break;
                    case "rus":
                        break;
                    default:
                        flagRes = R.mipmap.country_default;
                        break;
                }
                flag.setImageResource(flagRes);
                TextView countryName = holder.findView(R.id.country_name);
                // In a Chinese locale the label is the Isp's country name; otherwise it is the
                // upper-cased code, so us becomes US. With no Isp or a null field the label stays
                // empty.
                if (LocaleUtils.INSTANCE.isChinese()) {
                    Key.Isp ispInfo = key.getIsp();
                    if (ispInfo != null) {
                        String country = ispInfo.getCountry();
                        if (country != null) {
                            name = country;
                        }
                    }
                } else {
                    Key.Isp ispInfo = key.getIsp();
                    if (ispInfo != null) {
                        String code = ispInfo.getCountryCode();
                        if (code != null) {
                            name = code.toUpperCase();
                        }
                    }
                }
                countryName.setText(name);
                TextView address = holder.findView(R.id.address);
                // Address and remark are each inserted into a format string from resources through
                // String.format.
                address.setText(String.format(adapter.context.getString(R.string.address), key.address()));
                TextView remark = holder.findView(R.id.beizhu);
                remark.setText(String.format(adapter.context.getString(R.string.beizhu), key.getRemark()));
                ((TextView) holder.findView(R.id.type)).setText(key.getType());
                // State 2 hides the ping text and shows the progress bar; any other state does the
                // reverse and formats getPingResult into the net_ping_value string. INVISIBLE
                // rather than GONE keeps the hidden view's space in the layout.
                if (pingState == 2) {
                    holder.findView(R.id.ping_value).setVisibility(View.INVISIBLE);
                    holder.findView(R.id.loading_progressBar).setVisibility(View.VISIBLE);
                } else {
                    holder.findView(R.id.loading_progressBar).setVisibility(View.INVISIBLE);
                    holder.findView(R.id.ping_value).setVisibility(View.VISIBLE);
                    TextView pingValue = holder.findView(R.id.ping_value);
                    pingValue.setText(String.format(adapter.context.getString(R.string.net_ping_value),
                            Integer.valueOf(key.getPingResult())));
                }
                // A new listener is set on each bind, replacing the one a recycled holder carried
                // from its previous key.
                holder.itemView.setOnClickListener(new KeyActionClickListener(adapter, key));
                View coinContainer = holder.itemView.findViewById(R.id.coin_cost_container);
                // The coin badge shows only when all three hold: cost above zero, ads enabled in
                // ConfigManager, and a non-local key. For example, cost 3 on a remote key with ads
                // on shows the badge with the text 3; the text is set even when the badge is
                // hidden.
                coinContainer.setVisibility(key.getCoinCost() > 0 && ConfigManager.INSTANCE.isOpenAd() && !key.isLocal()
                        ? View.VISIBLE : View.GONE);
                View coinCost = coinContainer.findViewById(R.id.coin_cost);
                ((TextView) coinCost).setText(String.valueOf(key.getCoinCost()));
            }
        } else if (holder != null) {
            // Ad rows copy the banner's current visibility to its container once at bind time,
            // then register an AdBannerVisibility bound to this holder before startLoading is
            // called with the KeyListAdapter's activity.
            View bannerContainer = holder.findView(R.id.ad_banner_container);
            AdBanner banner = holder.findView(R.id.adbanner);
            bannerContainer.setVisibility(banner.getVisibility());
            ((AdBanner) holder.findView(R.id.adbanner)).setVisibilityListener(new AdBannerVisibility(holder));
            ((AdBanner) holder.findView(R.id.adbanner)).startLoading(adapter.getActivity());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
