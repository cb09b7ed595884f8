/*
 * Part of the stand-ins: sets up Robolectric's sandbox for them. HtmlUnit's HTTP client must use
 * its own org.apache.http, not the older copy inside android-all, and the stand-in server
 * (stubs.site) runs outside the sandbox, on the JDK's own TLS. Listed in
 * META-INF/services/org.robolectric.config.AndroidConfigurer.
 */
package stubs

import org.robolectric.config.AndroidConfigurer
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Interceptors
import org.robolectric.internal.bytecode.ShadowProviders

class SandboxConfigurer(providers: ShadowProviders) : AndroidConfigurer(providers) {
    override fun configure(builder: InstrumentationConfiguration.Builder, interceptors: Interceptors) {
        super.configure(builder, interceptors)
        builder.doNotAcquirePackage("org.apache.http.")
        builder.doNotAcquirePackage("stubs.site.")
    }
}
