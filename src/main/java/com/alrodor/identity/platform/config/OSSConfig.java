/*
 * A plain string holder: endpoint, bucket and prefix form the target path and the token authorises
 * the PUT, and none of them is checked here.
 */
package com.alrodor.identity.platform.config;

/**
 * Where the init answer tells the flow to put its captured files: each goes by HTTP PUT to
 * endpoint/bucket/objectPrefix+name, with securityToken in the x-oss-security-token header.
 */
public class OSSConfig {
    public String endpoint;
    public String bucket;
    public String objectPrefix;
    public String securityToken;
}
