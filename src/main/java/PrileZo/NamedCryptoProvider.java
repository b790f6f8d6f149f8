package PrileZo;

import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;

/** A crypto provider that runs on one JCA provider, found by its name ("SunJCE", "BC", ...). */
class NamedCryptoProvider extends DefaultCryptoProvider {
    NamedCryptoProvider(String name) throws NoSuchProviderException {
        super(find(name));
    }

    NamedCryptoProvider(Provider provider) {
        super(provider);
    }

    private static Provider find(String name) throws NoSuchProviderException {
        Provider provider = Security.getProvider(name);
        if (provider == null && name.equalsIgnoreCase(BOUNCY_CASTLE.getName())) provider = BOUNCY_CASTLE;
        if (provider == null) throw new NoSuchProviderException("No provider named " + name);
        return provider;
    }
}
