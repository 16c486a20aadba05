#version 330

// Heat haze: the screen shimmers inside each heat column, by the column's strength.
uniform sampler2D InSampler;

// Written by AtmospherePost.writeUbo (std140, 464 bytes), in this order.
layout(std140) uniform AtmosphereConfig {
    vec4 CameraTime;       // camera xyz, haze time
    mat4 InvViewProj;
    vec4 HeatColumn[8];    // column bottom uv (xy), top uv (zw)
    vec4 HeatStrength[2];
    vec4 HeatDistance[2];
    vec4 HeatWidth[2];
    vec4 Wind;             // dir x, dir z, strength, dir y
    vec4 Flags;            // haze on, fire on, unused, z zero-to-one
    vec4 FireSource[8];    // camera-relative xyz, packed slot
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 offset = vec2(0.0);
    if (Flags.x > 0.5) {
        for (int i = 0; i < 8; i++) {
            float strength = HeatStrength[i / 4][i % 4];
            if (strength <= 0.0) continue;
            vec4 col = HeatColumn[i];
            float width = 0.04 * HeatWidth[i / 4][i % 4];
            float height = max(col.w - col.y, 1e-4);
            float t = clamp((texCoord.y - col.y) / height, 0.0, 1.0);
            float cx = mix(col.x, col.z, t);
            float inside = step(col.y, texCoord.y) * step(texCoord.y, col.w) * (1.0 - smoothstep(0.0, width, abs(texCoord.x - cx)));
            float wave = sin(texCoord.y * 90.0 - CameraTime.w * 6.0 + Wind.x * Wind.z * 4.0);
            offset.x += wave * 0.004 * strength * inside * (1.0 - t);
        }
    }
    fragColor = texture(InSampler, texCoord + offset);
}
