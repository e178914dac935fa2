/*
 * Holds one saved server: ip, port, a "true"/"false" bookmark string and a label, all mutable.
 */
package com.valdefen.isar_client;

class ServerListItem {
  public String ip;
  public String port;
  public String bookmarked;
  public String label;

  ServerListItem(String ip, String port, String bookmarked, String label) {
    this.ip = ip;
    this.port = port;
    this.bookmarked = bookmarked;
    this.label =  label;
  }
}
