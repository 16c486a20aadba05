#version 330

#moj_import <minecraft:dynamictransforms.glsl>

in vec3 localPos;
in float soul;
in float time;

out vec4 fragColor;

void main() {
    float h = clamp(localPos.y, 0.0, 1.0);
    float halfWidth = max(0.95 - h * h * 0.82, 0.12);
    float side = abs(localPos.x) / halfWidth;
    float flicker = 0.85 + 0.15 * sin(time * 6.2831 + h * 9.0);
    float body = (1.0 - smoothstep(0.6, 1.0, side)) * (1.0 - h) * flicker;
    if (body <= 0.01) discard;
    vec3 hot = mix(vec3(1.0, 0.85, 0.35), vec3(0.45, 0.85, 1.0), soul);
    vec3 cool = mix(vec3(0.95, 0.3, 0.05), vec3(0.1, 0.45, 0.95), soul);
    fragColor = vec4(mix(hot, cool, h) * body, body) * ColorModulator;
}
