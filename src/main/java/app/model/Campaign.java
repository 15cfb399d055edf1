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
}
