// Stand-in for the passport sign-in SDK's configuration (not rebuilt): only the context matters to
// the stand-in; product line, skin, debug and domain are accepted and have no effect.
package com.baidu.sapi2;

import android.content.Context;

import com.baidu.sapi2.utils.enums.Domain;
import com.baidu.sapi2.utils.enums.LoginShareStrategy;

public class SapiConfiguration {
    final Context context;

    private SapiConfiguration(Context context) {
        this.context = context;
    }

    public static class Builder {
        private final Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder initialShareStrategy(LoginShareStrategy strategy) {
            return this;
        }

        public Builder setProductLineInfo(String tpl, String appId, String signKey) {
            return this;
        }

        public Builder skin(String cssUrl) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder setRuntimeEnvironment(Domain domain) {
            return this;
        }

        public SapiConfiguration build() {
            return new SapiConfiguration(mContext);
        }
    }
}
