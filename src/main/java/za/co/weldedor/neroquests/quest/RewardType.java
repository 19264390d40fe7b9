package za.co.weldedor.neroquests.quest;

import com.mojang.serialization.MapCodec;

import net.minecraft.resources.Identifier;

/** A registered reward type: its id plus the codec that parses it. */
public record RewardType<T extends RewardSpec>(Identifier id, MapCodec<T> codec) {}
