package app.model;

/**
 * Campaign data with an id that can be reassigned, plus app info.
 */
public interface Campaign {
  long getCampaignId();

  String getTitle();

  void setCampaignId(long id);

  AppInfo getAppInfo();

  Integer getStatus();

  void setTitle(String title);

  com.dorderio.app.model.PageState getPageState();

  /** The ad slot an item of a list with ads stands in, null for a real item (only a Project carries one). */
  default Integer getAdIndex() {
    return this instanceof com.dorderio.app.model.Project ? ((com.dorderio.app.model.Project) this).adIndex : null;
  }

  /** The ad an ad slot shows, null for a real item. */
  default AppInfo getAd() {
    return this instanceof com.dorderio.app.model.Project ? ((com.dorderio.app.model.Project) this).ad : null;
  }
}
