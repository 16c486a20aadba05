// Stand-in for Mojang authlib's GameProfile (not on Maven Central): a player's id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
