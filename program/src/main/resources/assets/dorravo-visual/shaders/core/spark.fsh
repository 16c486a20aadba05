#version 330

#moj_import <minecraft:dynamictransforms.glsl>

in vec2 corner;
in float soul;
in float time;

out vec4 fragColor;

void main() {
    float glow = 1.0 - smoothstep(0.2, 1.0, length(corner));
    glow *= 0.8 + 0.2 * sin(time * 12.566);
    if (glow <= 0.01) discard;
    vec3 color = mix(vec3(1.0, 0.6, 0.15), vec3(0.4, 0.8, 1.0), soul);
    fragColor = vec4(color * glow, glow) * ColorModulator;
}
