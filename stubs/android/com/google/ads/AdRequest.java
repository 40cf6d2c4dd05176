// Stand-in for the old Google ads SDK's AdRequest, which no registry serves.
package com.google.ads;

public class AdRequest {
}
