// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext: the loading context handed to a mod's constructor.
package net.minecraftforge.fml.javafmlmod;

/** The context a Java mod is constructed with; the host passes {@link #get()} or a new one. */
public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

    public FMLJavaModLoadingContext() {
    }

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }
}
