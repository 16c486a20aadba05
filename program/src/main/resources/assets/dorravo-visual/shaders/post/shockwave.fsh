#version 330

// Blast shockwave: a radial ripple from the screen centre and a white flash.
uniform sampler2D InSampler;

// Written by ShockwavePost.writeUbo: post strength, flash, shake intensity, unused.
layout(std140) uniform ShockwaveConfig {
    vec4 Shock;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 d = texCoord - vec2(0.5);
    float r = length(d);
    float ripple = sin(r * 60.0 - Shock.z * 20.0) * Shock.x * 0.006;
    vec2 uv = texCoord + (r > 1e-4 ? d / r : vec2(0.0)) * ripple;
    vec4 color = texture(InSampler, uv);
    fragColor = vec4(mix(color.rgb, vec3(1.0, 0.96, 0.88), clamp(Shock.y, 0.0, 1.0) * 0.6), color.a);
}
