/*
 * Contract for an ad that loads, reports its state and binds itself into a BannerView.
 */
package ad.banner

interface Banner<IListener> {

    public fun bind(view: BannerView)
    public fun isReady(): Boolean
    public fun isLoading(): Boolean
    public fun isValid(): Boolean
    public fun release()
    public fun show()
}
